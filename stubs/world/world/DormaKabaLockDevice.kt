// Stand-in for a DormaKaba lock (a LEGIC reader) in BLE range of the phone. When a file is activated on
// the phone, it connects and reads the phone's default file through the LEGIC stand-in; the phone then
// sends its access request as an LC message, and the lock answers with one: byte 0 the result (0x00
// access granted, 0x01 access denied), byte 1 the error code (0 when granted; 122, an invalid mobile
// pass, when the file is not for this lock's room; 255 for a request it cannot read), then its serial
// number as UTF-8. World entry: {"type": "dormakaba", "id": ..., "room": lock name, "serial": ...}.
package world

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicNeonFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class DormaKabaLockDevice(device: JSONObject, host: ReactHost) : WorldDevice, LegicMobileSdkManager.Reader {
    private val room = device.getString("room")
    private val serial = device.getString("serial")
    private val manager = LegicMobileSdkManager.getInstance(host.application).also { it.readerInRange = this }
    private val radio = Executors.newSingleThreadScheduledExecutor()

    /** The file read in the current session, answered once. */
    @Volatile
    private var fileRead: LegicNeonFile? = null

    override fun fileActivated(manager: LegicMobileSdkManager) {
        radio.schedule({
            val file = manager.readerConnects(PROJECT_ID, READER_TYPE) ?: return@schedule
            fileRead = file
            manager.readerReadsFile(file)
        }, 100, TimeUnit.MILLISECONDS)
    }

    override fun lcMessage(message: ByteArray, mode: LcMessageMode) {
        val file = fileRead ?: return
        fileRead = null
        val (result, errorCode) = when {
            !message.contentEquals(ACCESS_REQUEST) -> 0x01 to 255
            file.displayName != room -> 0x01 to 122
            else -> 0x00 to 0
        }
        val answer = byteArrayOf(result.toByte(), errorCode.toByte()) + serial.toByteArray()
        radio.execute { manager.readerSendsLcMessage(answer, mode) }
    }

    override fun close() {
        if (manager.readerInRange === this) manager.readerInRange = null
        radio.shutdownNow()
    }

    companion object {
        const val PROJECT_ID = 4711L
        const val READER_TYPE = 1
        /** What the phone sends once the lock has read its file. */
        val ACCESS_REQUEST = byteArrayOf(0x00, 0x01, 0x01)
    }
}
