package com.galvavel.leafble

import android.bluetooth.BluetoothGatt

/** Service discovery ended; failed is set when the wanted services or characteristics are missing. */
class BtServiceDiscoveryEvent(private val gatt: BluetoothGatt?, private val failed: Boolean) {
    fun getGatt(): BluetoothGatt? = gatt
    fun getError(): Boolean = failed
}
