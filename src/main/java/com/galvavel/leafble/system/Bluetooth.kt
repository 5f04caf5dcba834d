package com.galvavel.leafble.system

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.os.SystemClock
import com.galvavel.leafble.BtAdapterEvent
import com.galvavel.leafble.BtBatchScanResultsEvent
import com.galvavel.leafble.BtConnectingEvent
import com.galvavel.leafble.BtConnectionEvent
import com.galvavel.leafble.BtDescriptorWriteEvent
import com.galvavel.leafble.BtNotificationEvent
import com.galvavel.leafble.BtScanResultEvent
import com.galvavel.leafble.BtScanningEvent
import com.galvavel.leafble.BtServiceDiscoveryEvent
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.utilities.FifoQueue
import com.galvavel.leafble.utilities.WlReader
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * The BLE stack under WlBluetoothController: scanning, one GATT connection at a time, profile
 * discovery, notifications and writes. Results are posted on the default EventBus as Bt*Event.
 */
object Bluetooth {

    /** A device not seen for this long (ms) is no longer in range. */
    private const val STALE_TIMEOUT = 3_000L
    /** Nearby devices are reported at most once per this many ms. */
    private const val BATCH_INTERVAL = 1_000L
    /** Number of RSSI readings averaged per device. */
    private const val RSSI_SAMPLES = 5
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** The device of the current connection, null when there is none. */
    var btDevice: BluetoothDevice? = null
        private set

    private var appContext: Context? = null
    private var filters: List<ScanFilter> = emptyList()
    private var scanning = false
    private var gatt: BluetoothGatt? = null
    private var profileServices: List<UUID> = emptyList()
    private var profileChars: List<UUID> = emptyList()

    private class Sighting(var result: ScanResult, var lastSeen: Long) {
        val rssis = FifoQueue<Int>(RSSI_SAMPLES)
        fun rssi(): Double = rssis.items.average()
    }

    private val sightings = HashMap<String, Sighting>()
    private var lastBatch = 0L

    private fun post(event: Any) = EventBus.getDefault().post(event)

    private fun adapter(): BluetoothAdapter? =
        (appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_ON -> post(BtAdapterEvent(true))
                BluetoothAdapter.STATE_OFF -> post(BtAdapterEvent(false))
            }
        }
    }

    fun setup(context: Context, filters: ArrayList<ScanFilter>) {
        appContext = context.applicationContext
        this.filters = filters
        appContext?.registerReceiver(adapterReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    fun teardown(context: Context) {
        stopScan()
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        btDevice = null
        appContext?.unregisterReceiver(adapterReceiver)
        appContext = null
    }

    fun startScan(): WlStatus {
        if (scanning) return WlStatus.OK
        val adapter = adapter() ?: return WlStatus.FAILED
        if (!adapter.isEnabled) return WlStatus.FAILED
        val scanner = adapter.bluetoothLeScanner ?: return WlStatus.FAILED
        sightings.clear()
        lastBatch = 0L
        // Set before starting: results may arrive, and a connection be made, inside startScan.
        scanning = true
        post(BtScanningEvent(true))
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(filters, settings, scanCallback)
        return WlStatus.OK
    }

    fun stopScan() {
        if (!scanning) return
        scanning = false
        val adapter = adapter()
        if (adapter != null && adapter.isEnabled) {
            adapter.bluetoothLeScanner?.stopScan(scanCallback)
        }
        post(BtScanningEvent(false))
    }

    fun connect(context: Context, device: BluetoothDevice): WlStatus {
        if (gatt != null) return WlStatus.FAILED
        stopScan()
        btDevice = device
        post(BtConnectingEvent())
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) {
            btDevice = null
            return WlStatus.FAILED
        }
        return WlStatus.OK
    }

    /**
     * The link is dropped; BtConnectionEvent follows when it is down.
     */
    fun disconnect() {
        gatt?.disconnect()
    }

    fun discoverProfile(services: ArrayList<UUID>, chars: ArrayList<UUID>): WlStatus {
        val gatt = gatt ?: return WlStatus.FAILED
        profileServices = services
        profileChars = chars
        return if (gatt.discoverServices()) WlStatus.OK else WlStatus.FAILED
    }

    /**
     * Subscribes to the characteristic; BtDescriptorWriteEvent follows.
     */
    fun enableNotificationsFor(uuid: UUID, gatt: BluetoothGatt): WlStatus {
        val characteristic = findCharacteristic(gatt, uuid)
        val descriptor = characteristic?.getDescriptor(CCCD_UUID)
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            post(BtDescriptorWriteEvent(true))
            return WlStatus.FAILED
        }
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        if (!gatt.writeDescriptor(descriptor)) {
            post(BtDescriptorWriteEvent(true))
            return WlStatus.FAILED
        }
        return WlStatus.OK
    }

    fun writeWithoutResponse(packet: ByteArray, uuid: UUID): WlStatus {
        val gatt = gatt ?: return WlStatus.FAILED
        val characteristic = findCharacteristic(gatt, uuid) ?: return WlStatus.FAILED
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        @Suppress("DEPRECATION")
        characteristic.value = packet
        @Suppress("DEPRECATION")
        return if (gatt.writeCharacteristic(characteristic)) WlStatus.OK else WlStatus.FAILED
    }

    private fun findCharacteristic(gatt: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? {
        for (service in profileServices) {
            gatt.getService(service)?.getCharacteristic(uuid)?.let { return it }
        }
        return null
    }

    private fun uidOf(result: ScanResult): ByteArray? =
        result.scanRecord?.getServiceData(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE))

    /**
     * Keeps the latest result and RSSI readings of the device and forgets devices gone stale.
     */
    private fun record(result: ScanResult) {
        val now = SystemClock.elapsedRealtime()
        val sighting = sightings.getOrPut(result.device.address) { Sighting(result, now) }
        sighting.result = result
        sighting.lastSeen = now
        sighting.rssis.push(result.rssi)
        sightings.values.removeAll { now - it.lastSeen > STALE_TIMEOUT }
    }

    /**
     * Reports the devices in range (at most once per BATCH_INTERVAL) and the closest of them.
     */
    private fun report() {
        val now = SystemClock.elapsedRealtime()
        if (lastBatch == 0L || now - lastBatch >= BATCH_INTERVAL) {
            lastBatch = now
            post(BtBatchScanResultsEvent(sightings.values.map { Triple(it.result, it.rssi(), uidOf(it.result)) }))
        }
        // The batch report may have led to a connection, which stops scanning.
        if (!scanning) return
        val closest = sightings.values.maxByOrNull { it.rssi() }
        if (closest != null) {
            post(BtScanResultEvent(Pair(closest.result, closest.rssi().toInt()), uidOf(closest.result)))
        } else {
            post(BtScanResultEvent(null, null))
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!scanning) return
            record(result)
            report()
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            if (!scanning) return
            results.forEach { record(it) }
            report()
        }

        override fun onScanFailed(errorCode: Int) {
            scanning = false
            post(BtScanningEvent(false))
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                post(BtConnectionEvent(true, false))
                return
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close()
                if (this@Bluetooth.gatt == gatt) {
                    this@Bluetooth.gatt = null
                    btDevice = null
                }
                post(BtConnectionEvent(false, status != BluetoothGatt.GATT_SUCCESS))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val found = status == BluetoothGatt.GATT_SUCCESS &&
                    profileServices.all { gatt.getService(it) != null } &&
                    profileChars.all { findCharacteristic(gatt, it) != null }
            post(BtServiceDiscoveryEvent(gatt, !found))
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            post(BtDescriptorWriteEvent(status != BluetoothGatt.GATT_SUCCESS))
        }

        @Deprecated("Called below API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            post(BtNotificationEvent(characteristic))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            @Suppress("DEPRECATION")
            characteristic.value = value
            post(BtNotificationEvent(characteristic))
        }
    }
}
