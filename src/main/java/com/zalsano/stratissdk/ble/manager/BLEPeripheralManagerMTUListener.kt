/*
 * Reports to a listener whether a requested MTU change succeeded.
 */
package com.zalsano.stratissdk.ble.manager

interface BLEPeripheralManagerMTUListener {
    fun blePeripheralManagerMTUChanged(blePeripheralManager: BLEPeripheralManager, error: Exception?)
}
