// Stand-in for an Engage BLE lock: it advertises what BLEAdvertisementDecoder reads (manufacturer id
// 0x13B, its serial number as the first service data) and runs the Engage GATT exchange: the length /
// data / CRC transfers with ACK/NAK, an authentication challenge, the challenge response checked
// against the server's token (Base64 of AES-CBC(site key, IV 0)(deviceUID || tempKey), opened with the
// site key the world gives the property), then the command under the temp key whose server command
// (AES-CBC(site key) of "UNLOCK:<serial>:<seq>" or "RESET:...") it checks before it answers AC ED / AC EF.
// World entry: {"type": "engage", "id", "address", "serial", "property" (or "site_key"), "rssi",
// "security_version" (>= 2: sequence bytes)}.
package world

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import world.Cloud.Companion.hex

class EngageLockDevice(host: ReactHost, private val entry: JSONObject, world: JSONObject) : BlePeripheral(host, entry) {
    private val serial = entry.getString("serial")
    private val siteKey = hex(entry.optString("site_key").ifEmpty {
        world.getJSONObject("cloud").getJSONObject("properties").getJSONObject(entry.getString("property")).getString("engage_site_key")
    })
    private val securityVersion = entry.optInt("security_version", 2)
    private val random = SecureRandom()

    /** What the lock did: "UNLOCK:<serial>:<seq>" / "RESET:..." for each command it carried out. */
    val performed = mutableListOf<String>()
    private var lastSequence = 0

    // the session
    private val subscriptions = mutableSetOf<UUID>()
    private var challenge: ByteArray? = null
    private var tempKey: ByteArray? = null
    private var rxLength = 0
    private var rxSequenced = false
    private var rxType = 0
    private var rxIndex = 0
    private var rx = ByteArrayOutputStream()

    override fun advertisement(): ByteArray {
        // Format 1 keeps the security version in byte 4, format 2 in byte 7.
        val manufacturer = if (securityVersion >= 2) byteArrayOf(0x02, 0, 0, 0, 0, 0, 0, securityVersion.toByte())
        else byteArrayOf(0x01, 0, 0, 0, securityVersion.toByte())
        return ad(0x01, byteArrayOf(0x06)) + ad(0xFF, byteArrayOf(0x3B, 0x01) + manufacturer) + serviceData(0x1500, hex(serial))
    }

    override fun services() = listOf(service(uuid(1500),
        uuid(1501) to PROPERTY_WRITE, uuid(1502) to PROPERTY_WRITE, uuid(1503) to PROPERTY_WRITE, uuid(1508) to PROPERTY_WRITE,
        uuid(1504) to PROPERTY_NOTIFY, uuid(1505) to PROPERTY_NOTIFY, uuid(1506) to PROPERTY_NOTIFY, uuid(1507) to PROPERTY_NOTIFY))

    @Synchronized
    override fun linkChanged(up: Boolean) {
        subscriptions.clear()
        challenge = null
        tempKey = null
    }

    @Synchronized
    override fun subscribed(uuid: UUID) {
        subscriptions.add(uuid)
        if (subscriptions.containsAll(listOf(uuid(1504), uuid(1505), uuid(1506), uuid(1507))) && challenge == null) {
            challenge = ByteArray(16).also { random.nextBytes(it) }
            send(TYPE_CHALLENGE, challenge!!)
        }
    }

    @Synchronized
    override fun written(uuid: UUID, value: ByteArray) {
        when (uuid) {
            uuid(1501) -> {
                rxLength = (value[0].toInt() and 0xFF) + ((value[1].toInt() and 0xFF) shl 8)
                rxSequenced = value[2].toInt() == 0x04
                rxType = value[3].toInt()
                rxIndex = 0
                rx = ByteArrayOutputStream()
            }
            uuid(1502) -> {
                if (rxSequenced) {
                    if (value[0] != rxIndex++.toByte()) return nak(NAK_OUT_OF_BOUNDS)
                    rx.write(value, 1, value.size - 1)
                } else rx.write(value)
            }
            uuid(1503) -> received(value)
            uuid(1508) -> {} // the phone's ACK/NAK of the lock's transfer
        }
    }

    private fun received(crc: ByteArray) {
        val data = rx.toByteArray()
        if (data.size < rxLength) return nak(NAK_NOT_ENOUGH_BYTES)
        val payload = data.copyOf(rxLength)
        if (!crc16(payload).contentEquals(crc)) return nak(NAK_WRONG_CRC)
        when {
            rxType == TYPE_AUTHENTICATE && challenge != null && tempKey == null -> authenticate(payload)
            rxType == TYPE_TEMP_KEY_JSON && tempKey != null -> command(payload)
            rxType == TYPE_TEMP_KEY_JSON -> nak(NAK_UNAUTHORIZED)
            else -> nak(NAK_INVALID_TARGET)
        }
    }

    /** deviceUID(16) || AES-CBC(tempKey, challenge) || token: the token must open to that deviceUID and a temp key that makes the response. */
    private fun authenticate(payload: ByteArray) {
        ack()
        val token = payload.copyOfRange(32, payload.size)
        val opened = if (payload.size > 32 && token.size % 16 == 0) aes(siteKey, Cipher.DECRYPT_MODE, token) else null
        val key = opened?.takeIf { it.size == 48 && it.copyOf(16).contentEquals(payload.copyOf(16)) }?.copyOfRange(16, 48)
        if (key == null || !aes(key, Cipher.ENCRYPT_MODE, challenge!!).contentEquals(payload.copyOfRange(16, 32))) {
            send(TYPE_AUTHENTICATE, "FAIL: not authenticated".toByteArray())
            disconnect()
            return
        }
        tempKey = key
        send(TYPE_AUTHENTICATE, "AUTH OK $serial".toByteArray())
    }

    /** {"svrCmds": "<hex of the server command>"} under the temp key; the server command under the site key. */
    private fun command(payload: ByteArray) {
        if (payload.size % 16 != 0) return nak(NAK_NOT_BLOCK_ALIGNED)
        val serverCommand = try {
            val json = JSONObject(String(aes(tempKey!!, Cipher.DECRYPT_MODE, payload)).trimEnd('\u0000'))
            String(aes(siteKey, Cipher.DECRYPT_MODE, hex(json.getString("svrCmds")))).trimEnd('\u0000')
        } catch (e: Exception) {
            return nak(NAK_UNAUTHORIZED)
        }
        val parts = serverCommand.split(":")
        val sequence = parts.getOrNull(2)?.toIntOrNull()
        if (parts.size != 3 || parts[0] !in listOf("UNLOCK", "RESET") || parts[1] != serial || sequence == null || sequence <= lastSequence) {
            return nak(NAK_UNAUTHORIZED)
        }
        lastSequence = sequence
        performed.add(serverCommand)
        ack()
        notify(uuid(1506), if (parts[0] == "UNLOCK") byteArrayOf(0xAC.toByte(), 0xED.toByte()) else byteArrayOf(0xAC.toByte(), 0xEF.toByte()))
    }

    /** A transfer to the phone: TxLength, TxData in 20-byte packets, TxCRC. */
    private fun send(type: Int, payload: ByteArray) {
        notify(uuid(1505), byteArrayOf(payload.size.toByte(), (payload.size shr 8).toByte(), 0, type.toByte()))
        for (start in payload.indices step 20) notify(uuid(1506), payload.copyOfRange(start, minOf(start + 20, payload.size)))
        notify(uuid(1507), crc16(payload))
    }

    private fun ack() = notify(uuid(1504), byteArrayOf(0x01))

    private fun nak(code: Int) = notify(uuid(1504), byteArrayOf(code.toByte()))

    companion object {
        const val TYPE_AUTHENTICATE = 3
        const val TYPE_TEMP_KEY_JSON = 4
        const val TYPE_CHALLENGE = 10
        const val NAK_WRONG_CRC = 0x02
        const val NAK_NOT_ENOUGH_BYTES = 0x03
        const val NAK_INVALID_TARGET = 0x05
        const val NAK_NOT_BLOCK_ALIGNED = 0x07
        const val NAK_OUT_OF_BOUNDS = 0x09
        const val NAK_UNAUTHORIZED = 0x0A

        fun uuid(short: Int): UUID = UUID.fromString("52052C11-E701-4782-99F5-8CE88DBB$short")

        fun aes(key: ByteArray, mode: Int, data: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/NoPadding")
            .apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }.doFinal(data)

        /** CRC-16/CCITT-FALSE, low byte first. */
        fun crc16(data: ByteArray): ByteArray {
            var crc = 0xFFFF
            for (byte in data) {
                crc = crc xor ((byte.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xFFFF else (crc shl 1) and 0xFFFF }
            }
            return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }
    }
}
