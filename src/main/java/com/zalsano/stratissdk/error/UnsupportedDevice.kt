/*
 * Activation error for a device type that cannot be activated, mapped to
 * DEVICE_ACTIVATION_UNSUPPORTED.
 */
package com.zalsano.stratissdk.error

internal class UnsupportedDevice(message: String): DeviceActivationServiceError(message)
