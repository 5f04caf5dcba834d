/*
 * Activation error for a device that was not discovered, mapped to DEVICE_DISCOVERY_REQUIRED with
 * its message kept.
 */
package com.zalsano.stratissdk.error

internal class DeviceNotDiscovered(message: String): DeviceActivationServiceError(message)
