/*
 * Looks up a characteristic by UUID in a GATT service, preferring one whose properties allow the
 * wanted operation. Each method scans service.characteristics for a UUID match that has the
 * required property bit. If none is found, it falls back to service.getCharacteristic, which may
 * return a characteristic lacking that property, or null when the UUID is absent. The scan matters
 * when several characteristics share a UUID, because the fallback yields just one of them.
 */
package com.zalsano.stratissdk.ble.utils

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

internal class BLEUtils {

    internal fun findReadableCharacteristic(service: BluetoothGattService, characteristicUUID: UUID): BluetoothGattCharacteristic? {
        var result: BluetoothGattCharacteristic? = null

        for (characteristic in service.characteristics) {

            // Kotlin's infix and binds tighter than !=, so this tests the masked property bits.
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                if (characteristicUUID == characteristic.uuid) {
                    result = characteristic
                    break;
                }
            }
        }

        if (result == null) {
            result = service.getCharacteristic(characteristicUUID);
        }

        return result;
    }

    internal fun findWritableCharacteristic(service: BluetoothGattService, characteristicUUID: UUID, writeType: Int): BluetoothGattCharacteristic? {
        var result: BluetoothGattCharacteristic? = null

        // get write property
        val writeProperty = if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE else BluetoothGattCharacteristic.PROPERTY_WRITE

        for (characteristic in service.characteristics) {


            if (characteristic.properties and writeProperty != 0) {
                if (characteristicUUID == characteristic.uuid) {
                    result = characteristic
                    break;
                }
            }
        }

        // As a last resort, look up the characteristic by UUID alone
        if (result == null) {
            result = service.getCharacteristic(characteristicUUID);
        }

        return result;
    }

    internal fun findNotifyCharacteristic(service: BluetoothGattService, characteristicUUID: UUID): BluetoothGattCharacteristic? {
        var result: BluetoothGattCharacteristic? = null
        // Check for Notify first
        for (characteristic in service.characteristics) {
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                if (characteristicUUID == characteristic.uuid) {
                    result = characteristic
                    break
                }
            }
        }

        // A notify-capable match wins even if an indicate-capable characteristic with the same
        // UUID exists.
        if (result != null) {
            return result
        }

        // If there wasn't Notify Characteristic, check for Indicate
        for (characteristic in service.characteristics) {
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                if (characteristicUUID == characteristic.uuid) {
                    result = characteristic
                    break
                }
            }
        }

        // As a last resort, look up the characteristic by UUID alone
        if (result == null) {
            // Reached when neither a notify-capable nor an indicate-capable characteristic
            // matches, so the result may support neither.
            result = service.getCharacteristic(characteristicUUID);
        }

        return result
    }
}
