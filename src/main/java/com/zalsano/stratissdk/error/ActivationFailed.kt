/*
 * Activation error with a caller-supplied message, mapped to DEVICE_ACTIVATION_FAILED with that
 * message kept.
 */
package com.zalsano.stratissdk.error

internal class ActivationFailed(message: String): DeviceActivationServiceError(message)
