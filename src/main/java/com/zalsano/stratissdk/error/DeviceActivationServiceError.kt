/*
 * Open root of the activation errors that ErrorAggregator turns into public codes.
 */
package com.zalsano.stratissdk.error

internal open class DeviceActivationServiceError(message: String) : Exception(message)
