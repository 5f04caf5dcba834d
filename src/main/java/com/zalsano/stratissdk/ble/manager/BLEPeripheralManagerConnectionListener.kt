/*
 * Declares the callbacks through which BLEPeripheralManager reports service discovery success or a
 * connection failure with its error.
 */
package com.zalsano.stratissdk.ble.manager

import com.zalsano.stratissdk.error.DeviceActivationServiceError

internal interface BLEPeripheralManagerConnectionListener {
    fun blePeripheralManagerDidConnect(blePeripheralManager: BLEPeripheralManager)
    fun blePeripheralManagerDidFailToConnect(
        blePeripheralManager: BLEPeripheralManager,
        error: DeviceActivationServiceError?
    )
}
