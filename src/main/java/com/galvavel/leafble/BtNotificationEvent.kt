package com.galvavel.leafble

import android.bluetooth.BluetoothGattCharacteristic

/** The reader notified a characteristic; its value holds the notified bytes. */
class BtNotificationEvent(private val characteristic: BluetoothGattCharacteristic?) {
    fun getCharacteristic(): BluetoothGattCharacteristic? = characteristic
}
