/*
 * Permission-service error for location services that are turned off, mapped to GPS_RADIO_OFF.
 */
package com.zalsano.stratissdk.error

internal class GPSRadioPoweredOffError : BluetoothPermissionServiceError("The GPS radio on this device is not turned on.")
