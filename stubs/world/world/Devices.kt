// The devices in range, as the world file's "devices" array lists them: each entry's "type" names the
// stand-in that plays it (driven through Robolectric's shadows), and its "id" lets a script step act on it.
package world

import org.json.JSONObject

/** A device stand-in: a script step {"device": id, "do": action, ...} reaches it through [act]. */
interface WorldDevice : AutoCloseable {
    fun act(step: JSONObject) {}
    override fun close() {}
}

object Devices {
    /** Starts the world's devices; the map is keyed by each device's "id". */
    fun start(world: JSONObject, host: ReactHost, cloud: Cloud): Map<String, WorldDevice> {
        val devices = world.optJSONArray("devices") ?: return emptyMap()
        return (0 until devices.length()).map { devices.getJSONObject(it) }.associate { device ->
            device.optString("id") to when (val type = device.getString("type")) {
                // each kind of device stand-in adds its line here
                "legicBackend" -> LegicBackend(cloud)
                "dormakaba" -> DormaKabaLockDevice(device, host)
                "mobilekey-ble-reader" -> MobileKeyBleReader(device, host, cloud)
                "mobilekey-nfc-reader" -> MobileKeyNfcReader(device, cloud)
                "engage" -> EngageLockDevice(host, device, world)
                "brivo" -> BrivoLockDevice(host, device, world)
                "salto" -> SaltoLock(device)
                "ibeacon" -> ChirpBeacon(host, device)
                else -> throw IllegalArgumentException("Unknown device type $type")
            }
        }
    }
}
