// Stand-ins for the mobile-key readers (WaveLynx-style credential readers), driven through Robolectric's
// Bluetooth shadows and the phone's NFC routing (PhoneNfc). A BLE reader advertises the credential service
// (WlReader.BLE_CRED_SERVICE, its UID as service data) and answers WlTransaction's packets on the data
// transfer characteristic; an NFC reader, tapped by a script step {"device": id, "do": "tap"}, sends its
// command APDUs to the service the phone routes the credential AID to. Both check every payload against
// the credentials the cloud issued (Cloud.issuedCredentials): a keyset payload is taken and kept, an access
// payload is taken when the reader holds the keyset of that credential or, for a reader whose world entry
// has no "needsKeyset": true, without it.
// World entries: {"type": "mobilekey-ble-reader", "id", "address", "name" (ETHS), "uid" (hex), "rssi",
// "needsKeyset"} and {"type": "mobilekey-nfc-reader", "id", "needsKeyset"}.
package world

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
import android.content.Context
import android.nfc.cardemulation.HostApduService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.galvavel.leafble.utilities.WlReader
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import world.Cloud.Companion.toHex

/** What a reader decides on one payload: len(2)|deviceId|len(2)|kmd|len(2)|cp, as WlTransaction sends it. */
class CredentialCheck(private val id: String, private val cloud: Cloud, private val needsKeyset: Boolean) {
    /** What the reader took: "keyset <deviceId>" or "access <card>". */
    val accepted = CopyOnWriteArrayList<String>()
    /** Device ids whose keyset the reader holds. */
    private val keysets = mutableSetOf<String>()
    private var pending: String? = null
    private var pendingKeyset: String? = null

    /** True when the payload is one the cloud issued and the reader takes it; the taking is done by [commit]. */
    fun judge(payload: ByteArray): Boolean {
        pending = null
        pendingKeyset = null
        val fields = fields(payload) ?: return refuse("a malformed payload")
        val (deviceId, kmd, cp) = fields.map { it.toHex() }
        val issued = synchronized(cloud) { cloud.issuedCredentials.values.map { JSONObject(it.toString()) } }
            .firstOrNull { it.getString("deviceId") == deviceId } ?: return refuse("a payload of device $deviceId, never issued")
        val payloads = issued.getJSONObject("payloads")
        fun matches(kind: String) = payloads.getJSONObject(kind).let { it.getString("kmd") == kmd && it.getString("cp") == cp }
        return when {
            matches("keyset") -> {
                pendingKeyset = deviceId
                pending = "keyset $deviceId"
                true
            }
            matches("access") -> {
                if (needsKeyset && deviceId !in keysets) return refuse("the access payload of $deviceId without its keyset")
                pending = "access " + payloads.getJSONObject("access").getJSONArray("meta").getString(0)
                true
            }
            else -> refuse("a payload of $deviceId that was not issued")
        }
    }

    /** The phone saw the acceptance: the reader takes the payload judged last. */
    fun commit() {
        pendingKeyset?.let { keysets.add(it) }
        pending?.let {
            accepted.add(it)
            println("DEVICE $id accepted $it")
        }
        pending = null
        pendingKeyset = null
    }

    private fun refuse(what: String): Boolean {
        println("DEVICE $id refused $what")
        return false
    }

    private fun fields(payload: ByteArray): List<ByteArray>? {
        val buffer = ByteBuffer.wrap(payload)
        val fields = mutableListOf<ByteArray>()
        repeat(3) {
            if (buffer.remaining() < 2) return null
            val size = buffer.short.toInt() and 0xFFFF
            if (buffer.remaining() < size) return null
            fields.add(ByteArray(size).also { buffer.get(it) })
        }
        return if (buffer.hasRemaining()) null else fields
    }
}

/** A BLE credential reader: advertises while in range and answers WlTransaction's BLE packets. */
class MobileKeyBleReader(entry: JSONObject, host: ReactHost, cloud: Cloud) : WorldDevice {
    val id: String = entry.getString("id")
    val check = CredentialCheck(id, cloud, entry.optBoolean("needsKeyset"))
    private val rssi = entry.optInt("rssi", -60)
    private val uid = Cloud.hex(entry.optString("uid", "0a0b0c0d"))
    private val adapter = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device: BluetoothDevice = adapter.getRemoteDevice(entry.optString("address", "C0:FF:EE:00:00:01"))
    private val advertisement: ScanRecord

    init {
        val name = entry.optString("name", "ETHS")
        shadowOf(device).setName(name)
        val service = uuidBytes(WlReader.BLE_CRED_SERVICE)
        advertisement = ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(17, 0x07) + service +
            byteArrayOf((17 + uid.size).toByte(), 0x21) + service + uid +
            byteArrayOf((1 + name.length).toByte(), 0x09) + name.toByteArray())
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        air.add(this)
    }

    override fun close() = air.remove(this)

    private fun scanResult() = ScanResult(device, advertisement, rssi, SystemClock.elapsedRealtimeNanos())

    /** A phone connects: the reader offers its profile and completes the link a moment later. */
    private fun accept(gatt: BluetoothGatt) {
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(WlReader.BLE_CRED_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setGattCallback(Link(shadow.gattCallback))
        main.post { shadow.notifyConnection(device.address) }
    }

    /** One connection: the phone's gatt callback, with the reader listening to what the phone writes. */
    private inner class Link(private val phone: BluetoothGattCallback) : BluetoothGattCallback() {
        private var subscribed = false
        private var length = -1
        private var seq = 0
        private val payload = ByteArrayOutputStream()
        private var verdict = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) subscribed = false
            phone.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = phone.onServicesDiscovered(gatt, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            subscribed = descriptor.uuid == CCCD && descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            phone.onDescriptorWrite(gatt, descriptor, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            phone.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid.toString() != WlReader.DATA_TRANSFER_CHARAC || !subscribed) return
            val answer = byteArrayOf(answer(characteristic.value.copyOf()))
            main.post { if (subscribed) phone.onCharacteristicChanged(gatt, characteristic, answer) }
        }

        private fun answer(packet: ByteArray): Byte {
            if (packet.isEmpty()) return REFUSE
            when (packet[0]) {
                START -> {
                    if (packet.size != 4) return REFUSE
                    length = ((packet[2].toInt() and 0xFF) shl 8) or (packet[3].toInt() and 0xFF)
                    seq = 0
                    payload.reset()
                    verdict = false
                    return ACK
                }
                DATA -> {
                    if (length < 0 || verdict || packet.size < 2 || packet[1] != seq.toByte()) return REFUSE
                    seq++
                    payload.write(packet, 2, packet.size - 2)
                    if (payload.size() < length) return ACK
                    if (payload.size() > length || !check.judge(payload.toByteArray())) return REFUSE.also { length = -1 }
                    verdict = true
                    return ACCEPT
                }
                END -> {
                    if (!verdict) return REFUSE
                    check.commit()
                    verdict = false
                    length = -1
                    return ACK
                }
                else -> return REFUSE
            }
        }
    }

    companion object {
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val START: Byte = 0x01
        private const val DATA: Byte = 0x02
        private const val END: Byte = 0x03
        private const val ACK: Byte = 0x00
        private const val ACCEPT: Byte = 0x01
        private const val REFUSE: Byte = 0x02
        private const val SWEEP_MILLIS = 200L

        private val main get() = Handler(Looper.getMainLooper())

        /** The readers in range; while there are any, a sweep every SWEEP_MILLIS reaches the phone's scans. */
        private val air = object {
            private val readers = CopyOnWriteArrayList<MobileKeyBleReader>()
            private var thread: Thread? = null

            @Synchronized
            fun add(reader: MobileKeyBleReader) {
                readers.add(reader)
                if (thread == null) thread = Thread {
                    while (synchronized(this) { thread } === Thread.currentThread()) {
                        main.post { sweep() }
                        Thread.sleep(SWEEP_MILLIS)
                    }
                }.apply { isDaemon = true; start() }
            }

            @Synchronized
            fun remove(reader: MobileKeyBleReader) {
                readers.remove(reader)
                if (readers.isEmpty()) thread = null
            }

            /** One advertising round: each scan of the phone hears, as one batch, the readers its filters let through. */
            private fun sweep() {
                val adapter = readers.firstOrNull()?.adapter ?: return
                if (!adapter.isEnabled) return
                val scanner = adapter.bluetoothLeScanner ?: return
                val results = readers.map { it.scanResult() }
                for (scan in shadowOf(scanner).activeScans) {
                    val heard = results.filter { result -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                    if (heard.isNotEmpty()) scan.scanCallback()?.onBatchScanResults(heard.toMutableList())
                }
            }
        }

        private fun uuidBytes(uuid: String): ByteArray = UUID.fromString(uuid).let {
            ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array().reversedArray()
        }
    }
}

/** An NFC credential reader: a tap selects the credential AID and reads the payload by command APDUs. */
class MobileKeyNfcReader(entry: JSONObject, cloud: Cloud) : WorldDevice {
    val id: String = entry.getString("id")
    val check = CredentialCheck(id, cloud, entry.optBoolean("needsKeyset"))
    /** The answers of the last tap, as hex. */
    val answers = mutableListOf<String>()

    override fun act(step: JSONObject) {
        if (step.getString("do") == "tap") tap()
    }

    /**
     * Selects the AID and reads the payload; takes a keyset and selects again for the access payload,
     * and refuses what it cannot take (twice, so that the phone offers the other payload next).
     */
    fun tap() {
        answers.clear()
        val component = PhoneNfc.serviceFor(AID) ?: return println("DEVICE $id no service for AID $AID")
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(component.className) as Class<HostApduService>).create()
        val service = controller.get()
        fun send(command: ByteArray): ByteArray? {
            val answer = service.processCommandApdu(command, null) ?: ByteArray(0)
            answers.add(answer.toHex())
            return if (answer.size >= 2 && answer.takeLast(2) == OK.toList()) answer.copyOf(answer.size - 2) else null
        }
        try {
            repeat(6) {
                val header = send(SELECT) ?: return println("DEVICE $id no answer to SELECT: " + answers.last().ifEmpty { "(empty)" })
                if (header.size != 3) return println("DEVICE $id bad header ${header.toHex()}")
                val length = ((header[1].toInt() and 0xFF) shl 8) or (header[2].toInt() and 0xFF)
                val payload = ByteArrayOutputStream()
                while (payload.size() < length) {
                    val offset = payload.size()
                    val data = send(byteArrayOf(0x80.toByte(), 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), 0x00))
                    if (data == null || data.isEmpty()) return println("DEVICE $id read failed: ${answers.last()}")
                    payload.write(data)
                }
                if (check.judge(payload.toByteArray())) {
                    if (send(byteArrayOf(0x80.toByte(), 0xD0.toByte(), 0x01, 0x00)) == null) return println("DEVICE $id accept not confirmed: ${answers.last()}")
                    check.commit()
                    if (check.accepted.last().startsWith("access")) return
                } else {
                    send(byteArrayOf(0x80.toByte(), 0xD0.toByte(), 0x02, 0x00))
                }
            }
        } finally {
            service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
            controller.destroy()
        }
    }

    companion object {
        const val AID = "F222222222"
        private val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x05) + Cloud.hex(AID) + byteArrayOf(0x00)
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
    }
}
