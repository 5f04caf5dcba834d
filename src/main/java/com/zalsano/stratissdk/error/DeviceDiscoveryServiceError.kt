/*
 * Open root of the discovery errors, including the permission and radio subtypes.
 */
package com.zalsano.stratissdk.error

internal open class DeviceDiscoveryServiceError(message: String) : Exception(message)
