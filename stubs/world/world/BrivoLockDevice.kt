// Stand-in for a Brivo BLE lock (reader): it advertises as "BRVO" with its serial number as the first
// service data, serves the data-transfer characteristic, and checks the unlock command the phone
// writes: both CRC-16/ISO14443-3-A values, the tags, the user id and its own access point id, and the
// credential hash (first 16 bytes of SHAKE128("<UTC time floored to :00/:30>Z:<credential>:<access
// point id>"), the current or the previous 30-second slot). It answers 00 (opened), 01 (refused) or
// 02 (bad CRC), and 00 to the end-of-transfer message.
// World entry: {"type": "brivo", "id", "address", "serial", "property", "lock" (the lock's id in the
// property, for its access point id), "rssi", "credential" (when the lock holds another than the property's),
// "answers" (how many messages it answers before it falls silent)}.
package world

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.json.JSONObject
import world.Cloud.Companion.hex

class BrivoLockDevice(host: ReactHost, entry: JSONObject, world: JSONObject) : BlePeripheral(host, entry) {
    private val serial = entry.getString("serial")
    private val property = world.getJSONObject("cloud").getJSONObject("properties").getJSONObject(entry.getString("property"))
    private val credential = entry.optString("credential").ifEmpty { property.getString("brivo_ble_credential") }
    private val userId = property.getString("brivo_user_id").toInt()
    private val accessPoint = property.getJSONArray("locks").let { locks -> (0 until locks.length()).map { locks.getJSONObject(it) } }
        .first { it.getString("id") == entry.getString("lock") }.getJSONObject("meta").getString("access_point_id")

    /** The access point ids this lock opened for. */
    val opened = mutableListOf<String>()
    /** The messages written to its data characteristic, and whether a phone is linked. */
    @Volatile var received = 0
    @Volatile var linked = false
    private val answers = entry.optInt("answers", Int.MAX_VALUE)

    override fun linkChanged(up: Boolean) {
        linked = up
    }

    override fun advertisement() = ad(0x01, byteArrayOf(0x06)) + ad(0x09, "BRVO".toByteArray()) + serviceData(0xFEB0, hex(serial))

    override fun services() = listOf(service(SERVICE, DATA to (PROPERTY_NOTIFY or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)))

    @Synchronized
    override fun written(uuid: UUID, value: ByteArray) {
        if (uuid != DATA || ++received > answers) return
        if (value.contentEquals(END)) return notify(DATA, byteArrayOf(SUCCESS))
        notify(DATA, byteArrayOf(check(value)))
    }

    private fun check(command: ByteArray): Byte {
        if (command.size < 5 || command.size != command[2] + 5) return BAD_CRC
        val body = command.copyOf(command.size - 2)
        if (!crcA(body).let { byteArrayOf(it.toByte(), (it shr 8).toByte()) }.contentEquals(command.copyOfRange(body.size, command.size))) return BAD_CRC
        if (command[0] != 0.toByte() || command[1] != 0xF1.toByte() || command[3] != 0x7B.toByte() || command[4] + 5 != body.size) return FAILED
        val base = body.copyOfRange(5, body.size - 2)
        if (!crcA(base).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }.contentEquals(body.copyOfRange(body.size - 2, body.size))) return BAD_CRC
        if (base.size != 27 || base[0] != 0xD0.toByte() || base[1] != 0x01.toByte() || base[2] != 0.toByte()) return FAILED
        val fields = ByteBuffer.wrap(base, 3, 8)
        if (fields.int != userId || fields.int.toString() != accessPoint) return FAILED
        val hash = base.copyOfRange(11, 27)
        val now = System.currentTimeMillis() / 30_000 * 30_000
        if (listOf(now, now - 30_000).none { shake128(slot(it) + "Z:" + credential + ":" + accessPoint).contentEquals(hash) }) return FAILED
        opened.add(accessPoint)
        return SUCCESS
    }

    private fun slot(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    companion object {
        val SERVICE: UUID = UUID.fromString("3420D81A-AF2C-11E5-BF7F-FEFF819CDC9F")
        val DATA: UUID = UUID.fromString("ee8732b3-2d52-409b-9084-70ad31f6c790")
        private val END = byteArrayOf(0x00, 0xFE.toByte(), 0x00, 0x0C, 0x43)
        const val SUCCESS: Byte = 0x00
        const val FAILED: Byte = 0x01
        const val BAD_CRC: Byte = 0x02

        fun shake128(text: String): ByteArray = ByteArray(16).also { out ->
            SHAKEDigest(128).apply { text.toByteArray().let { update(it, 0, it.size) } }.doFinal(out, 0, 16)
        }

        /** CRC-16/ISO14443-3-A: reflected polynomial 0x8408, initial value 0x6363. */
        fun crcA(data: ByteArray): Int {
            var crc = 0x6363
            for (byte in data) {
                crc = crc xor (byte.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
            }
            return crc
        }
    }
}
