/*
 * Activation error for a BLE timeout; the aggregator replaces its message with an out-of-range
 * hint.
 */
package com.zalsano.stratissdk.error

internal class BleConnectionTimedOut(message: String) : DeviceActivationServiceError(message)
