// Stand-in for the radio side of a BLE lock (shared by the Engage and Brivo lock stand-ins): it
// advertises to the phone's running LE scans (ScanResults built from raw advertising bytes, as the
// Bluetooth stack parses them) and serves a GATT connection through Robolectric's Bluetooth shadows.
// Like a real stack it answers asynchronously: every callback to the phone is posted to the main
// looper, and none arrives once the phone has closed its GATT client. World entry fields: "address",
// "rssi", "in_range" (default true), "connect_status" (a GATT status every connection fails with),
// "notify_descriptor" (false: notify characteristics lack their configuration descriptor), "notify_refused"
// (true: the phone's stack refuses to enable their notifications); script steps: {"device": id, "do":
// "leave" | "come" | "rssi", "rssi": n}.
package world

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

abstract class BlePeripheral(host: ReactHost, entry: JSONObject) : WorldDevice {
    private val adapter: BluetoothAdapter = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(entry.getString("address"))
    private val main = Handler(Looper.getMainLooper())
    private val advertiser = Executors.newSingleThreadScheduledExecutor()

    @Volatile var inRange = entry.optBoolean("in_range", true)
    @Volatile var rssi = entry.optInt("rssi", -60)
    private var gatt: BluetoothGatt? = null
    private var phone: BluetoothGattCallback? = null
    private val characteristics = mutableMapOf<UUID, BluetoothGattCharacteristic>()
    private val connectStatus = entry.optInt("connect_status")
    private val notifyDescriptor = entry.optBoolean("notify_descriptor", true)
    private val notifyRefused = entry.optBoolean("notify_refused")

    /** The advertising PDU's data: AD structures (length, type, data). */
    abstract fun advertisement(): ByteArray

    /** The GATT services this peripheral serves on a new connection. */
    abstract fun services(): List<BluetoothGattService>

    /** The phone wrote [value] to [uuid]. */
    abstract fun written(uuid: UUID, value: ByteArray)

    /** The phone enabled notifications of [uuid]. */
    open fun subscribed(uuid: UUID) {}

    /** The link came up (a new session) or went down. */
    open fun linkChanged(up: Boolean) {}

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
        advertiser.scheduleAtFixedRate({ main.post { advertise() } }, 0, entry.optLong("interval", 200), TimeUnit.MILLISECONDS)
    }

    override fun act(step: JSONObject) {
        when (step.getString("do")) {
            "leave" -> inRange = false
            "come" -> inRange = true
        }
        if (step.has("rssi")) rssi = step.getInt("rssi")
    }

    override fun close() {
        advertiser.shutdownNow()
    }

    private fun advertise() {
        if (!inRange || !adapter.isEnabled) return
        val scanner = adapter.bluetoothLeScanner ?: return
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        for (scan in shadowOf(scanner).activeScans) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** A new GATT client from the phone: offer the services, relay the stack's callbacks, and come up. */
    private fun serve(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val app = shadow.gattCallback
        characteristics.clear()
        for (service in services()) {
            shadow.addDiscoverableService(service)
            for (characteristic in service.characteristics) {
                characteristics[characteristic.uuid] = characteristic
                if (!notifyDescriptor) characteristic.descriptors.clear()
                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 && !notifyRefused) shadow.allowCharacteristicNotification(characteristic)
            }
        }
        shadow.setGattCallback(Relay(shadow, app))
        synchronized(this) {
            gatt = newGatt
            phone = app
        }
        main.post {
            if (inRange && !shadow.isClosed && connectStatus != 0) app.onConnectionStateChange(newGatt, connectStatus, BluetoothProfile.STATE_DISCONNECTED)
            else if (inRange && !shadow.isClosed) shadow.notifyConnection(device.address)
        }
    }

    /** Sends a notification of [uuid] with [value] to the connected phone. */
    fun notify(uuid: UUID, value: ByteArray) {
        val (gatt, phone) = synchronized(this) { gatt to phone }
        if (gatt == null || phone == null) return
        main.post {
            if (shadowOf(gatt).isConnected && !shadowOf(gatt).isClosed) {
                val characteristic = characteristics.getValue(uuid)
                @Suppress("DEPRECATION")
                characteristic.value = value
                @Suppress("DEPRECATION")
                phone.onCharacteristicChanged(gatt, characteristic)
            }
        }
    }

    /** The peripheral drops the link. */
    fun disconnect() {
        val gatt = synchronized(this) { gatt } ?: return
        main.post { if (shadowOf(gatt).isConnected) shadowOf(gatt).notifyDisconnection(device.address) }
    }

    private fun deliver(shadow: ShadowBluetoothGatt, call: () -> Unit) = main.post { if (!shadow.isClosed) call() }

    /** What the phone's stack reports; the peripheral sees the writes as they happen. */
    private inner class Relay(private val shadow: ShadowBluetoothGatt, private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            linkChanged(newState == BluetoothProfile.STATE_CONNECTED)
            deliver(shadow) { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            deliver(shadow) { app.onServicesDiscovered(gatt, status) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            deliver(shadow) { app.onMtuChanged(gatt, mtu, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            deliver(shadow) { app.onDescriptorWrite(gatt, descriptor, status) }
            @Suppress("DEPRECATION")
            if (descriptor.uuid == CCCD && descriptor.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false) {
                subscribed(descriptor.characteristic.uuid)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val value = characteristic.value.copyOf()
            deliver(shadow) { @Suppress("DEPRECATION") app.onCharacteristicWrite(gatt, characteristic, status) }
            written(characteristic.uuid, value)
        }
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun service(uuid: UUID, vararg characteristics: Pair<UUID, Int>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for ((id, properties) in characteristics) {
                addCharacteristic(BluetoothGattCharacteristic(id, properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                    if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                        addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                    }
                })
            }
        }

        /** One AD structure. */
        fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data

        /** Service data for a 16-bit service UUID (AD type 0x16). */
        fun serviceData(uuid16: Int, data: ByteArray) = ad(0x16, byteArrayOf(uuid16.toByte(), (uuid16 shr 8).toByte()) + data)
    }
}
