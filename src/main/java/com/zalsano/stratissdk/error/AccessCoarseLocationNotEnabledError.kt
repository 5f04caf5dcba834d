/*
 * Permission error for missing coarse location, mapped to BLUETOOTH_PERMISSIONS_REQUIRED.
 */
package com.zalsano.stratissdk.error

internal class AccessCoarseLocationNotEnabledError : BluetoothPermissionServiceError("ACCESS_COARSE_LOCATION permission is not granted.")
