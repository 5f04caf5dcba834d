/*
 * Permission-service error for a powered-off BLE radio, mapped to BLUETOOTH_POWERED_OFF.
 */
package com.zalsano.stratissdk.error

internal class BluetoothRadioPoweredOffError : BluetoothPermissionServiceError("The BLE radio on this device is not turned on.")
