/*
 * Permission error for missing fine location; the aggregator's else branch returns UNKNOWN for it.
 */
package com.zalsano.stratissdk.error

internal class AccessFineLocationNotEnabledError : BluetoothPermissionServiceError("ACCESS_FINE_LOCATION permission is not granted.")
