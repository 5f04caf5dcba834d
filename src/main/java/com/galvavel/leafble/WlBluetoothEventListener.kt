package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import com.galvavel.leafble.utilities.WlBleResult

/**
 * Events from WlBluetoothController, called on the main thread.
 */
interface WlBluetoothEventListener {
    fun bleOn()
    fun bleOff()
    /** The strongest reader in range, or all nulls when there is none that may be connected. */
    fun closestDevice(peripheral: BluetoothDevice?, rssi: Int?, rUid: ByteArray?)
    /** Every reader in range, strongest first. */
    fun nearbyDevices(devices: ArrayList<WlBleResult>)
    fun connecting()
    /** Connected, profile discovered and notifications enabled: packets may be written. */
    fun connected()
    fun disconnected()
    fun scanning()
    fun stopped()
    fun rssiRead(rssi: Int)
    fun readResponse(packet: ByteArray)
    /** A packet notified by the reader on the data transfer characteristic. */
    fun notification(packet: ByteArray)
    fun error()
    fun unsupported()
}
