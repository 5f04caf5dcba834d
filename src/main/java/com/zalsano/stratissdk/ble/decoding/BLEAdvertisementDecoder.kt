/*
 * Turns a BLE ScanRecord into StratisLockAdvertisementData, or null for devices it does not
 * recognize. decodeAdvertisementData picks a decoder: manufacturer data whose first key is 0x13B
 * selects the Allegion path, otherwise a device name of "BRVO" selects the Brivo path. Both paths
 * use the hex string of the first service data value as the serial number. Only the Allegion path
 * reads a status byte from manufacturer data, at a position set by its first byte.
 */
package com.zalsano.stratissdk.ble.decoding

import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid
import android.util.ArrayMap
import android.util.SparseArray
import com.zalsano.stratissdk.extensions.hexEncodedString
import com.zalsano.stratissdk.model.lock.StratisLockAdvertisementData

internal class BLEAdvertisementDecoder {

	internal fun decodeAdvertisementData(scanRecord: ScanRecord): StratisLockAdvertisementData? {
		val manufacturerData = scanRecord.manufacturerSpecificData
		val serviceData = scanRecord.serviceData
		val peripheralName = scanRecord.deviceName
		// The Allegion check runs first, so a device matching both checks is decoded as Allegion.
		return if (isAllegionDevice(manufacturerData)) {
			decodeAllegionAdvertisementData(serviceData, manufacturerData)
		} else if (isBrivoDevice(peripheralName)) {
			decodeBrivoAdvertisementData(serviceData)
		} else {
			null
		}
	}

	private fun isAllegionDevice(manufacturerData: SparseArray<ByteArray>):Boolean {
		// Only the first entry's key is checked, and the size test keeps keyAt(0) from running on
		// an empty array.
		return manufacturerData.size() > 0 && manufacturerData.keyAt(0) == 0x13B
	}
	private fun isBrivoDevice(peripheralName: String?): Boolean {
		return peripheralName == "BRVO"
	}
	/*
		The lock id is the first service data value as a hex string; the status byte's position
		in the manufacturer data depends on the advertised security version.
	 */
	private fun decodeAllegionAdvertisementData(serviceData: Map<ParcelUuid, ByteArray>, manufacturerSpecificData: SparseArray<ByteArray>): StratisLockAdvertisementData? {
		// Index access through valueAt needs an ArrayMap, so any other Map type, or an empty map,
		// gives null.
		val serviceMap = serviceData as? ArrayMap<ParcelUuid, ByteArray>
		if (serviceMap == null || serviceMap.isEmpty()) return null
		val firstValue: ByteArray? = serviceMap.valueAt(0)
		// isAllegionDevice has already confirmed at least one entry.
		val manufacturerData = manufacturerSpecificData.valueAt(0)
		// For example, data starting 0x02 with at least eight bytes yields index 7. A first byte
		// of 0x03 or another value, or a too-short array, gives 0x00.
		val statusByte: Byte = when (manufacturerData.getOrNull(0)) {
			AdvertisedSecurityVersion.Original.value.toByte() -> { // byte 5
				manufacturerData.getOrNull(4) ?: 0x00
			}
			AdvertisedSecurityVersion.SequenceBytesSupported.value.toByte() -> { // byte 8
				manufacturerData.getOrNull(7) ?: 0x00
			}
			else -> {
				0x00
			}
		}
		return firstValue?.let {
			StratisLockAdvertisementData(
					serialNumber = it.hexEncodedString(),
					securityVersion = statusByte,
			)
		}
	}

	/**
	 * Get the lock id from the first service data value as a hex string
	 */
	private fun decodeBrivoAdvertisementData(serviceData: Map<ParcelUuid, ByteArray>): StratisLockAdvertisementData? {
		val serviceMap = serviceData as? ArrayMap<ParcelUuid, ByteArray>
		if (serviceMap == null || serviceMap.isEmpty()) return null
		val firstValue: ByteArray? = serviceMap.valueAt(0)
		return firstValue?.let {
			StratisLockAdvertisementData(
					serialNumber = it.hexEncodedString(),
					securityVersion = 0x00
			)
		}
	}
}
