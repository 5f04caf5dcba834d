/*
 * Activation-family error for a failed deactivation; the aggregator's else branch returns UNKNOWN
 * for it.
 */
package com.zalsano.stratissdk.error

internal class DeactivationFailed(message: String): DeviceActivationServiceError(message)
