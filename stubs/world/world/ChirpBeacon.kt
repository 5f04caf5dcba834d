// Stand-in for an iBeacon on a Chirp lock: while in range, every ranging cycle (about a second) it is
// handed, as altbeacon's ranging would hand it, to the RangeNotifiers registered with the app's
// BeaconManager, for each ranged region that matches it. The beacon is built with Beacon.Builder from
// the world entry: {"type": "ibeacon", "id", "uuid", "major", "minor", "rssi"}.
package world

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class ChirpBeacon(host: ReactHost, private val entry: JSONObject) : WorldDevice {
    private val beaconManager = BeaconManager.getInstanceForApplication(host.application)
    private val main = Handler(Looper.getMainLooper())
    private val ranging = Executors.newSingleThreadScheduledExecutor()
    @Volatile private var inRange = entry.optBoolean("in_range", true)
    @Volatile private var rssi = entry.optInt("rssi", -60)

    init {
        // A phone that ranges beacons has Bluetooth LE.
        shadowOf(host.application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        ranging.scheduleAtFixedRate({ main.post { range() } }, 0, entry.optLong("interval", 1100), TimeUnit.MILLISECONDS)
    }

    private fun range() {
        if (!inRange) return
        val beacon = Beacon.Builder().setId1(entry.getString("uuid")).setId2(entry.getInt("major").toString())
            .setId3(entry.getInt("minor").toString()).setRssi(rssi).setTxPower(-59).build()
        for (region in beaconManager.rangedRegions.filter { it.matchesBeacon(beacon) }) {
            for (notifier in beaconManager.rangingNotifiers.toList()) notifier.didRangeBeaconsInRegion(mutableListOf(beacon), region)
        }
    }

    override fun act(step: JSONObject) {
        when (step.getString("do")) {
            "leave" -> inRange = false
            "come" -> inRange = true
        }
        if (step.has("rssi")) rssi = step.getInt("rssi")
    }

    override fun close() {
        ranging.shutdownNow()
    }
}
