// Stand-in for a Salto BLE lock in range: while present it is one of the Salto JustIN stand-in's
// presentLocks, given by the key data (Base64) it accepts. World entry: {"type": "salto", "id", "key"}.
package world

import com.saltosystems.justinmobile.sdk.ble.JustinBle
import org.json.JSONObject

class SaltoLock(entry: JSONObject) : WorldDevice {
    private val key = entry.getString("key")

    init {
        JustinBle.presentLocks += key
    }

    override fun act(step: JSONObject) {
        when (step.getString("do")) {
            "leave" -> JustinBle.presentLocks -= key
            "come" -> JustinBle.presentLocks += key
        }
    }

    override fun close() {
        JustinBle.presentLocks -= key
    }
}
