/*
 * Open base for radio and permission problems, and itself a discovery error.
 */
package com.zalsano.stratissdk.error

internal open class BluetoothPermissionServiceError(message: String) : DeviceDiscoveryServiceError(message)
