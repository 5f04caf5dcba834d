/*
 * Activation error for a failed BLE connection, mapped to DEVICE_ACTIVATION_FAILED with its
 * message kept.
 */
package com.zalsano.stratissdk.error

internal class BleConnectionFailed(message: String) : DeviceActivationServiceError(message)
