/*
 * Tests BLE discovery through the host against the simulated devices. It checks the first RSSI of
 * each lock in range, that small RSSI moves are filtered, and that a silent lock is reported out
 * of range. It also covers the order in which permission, GPS and Bluetooth problems are reported,
 * chirp locks ranged by beacons, and that stopDeviceDiscovery unregisters the scan. Each step
 * marks the event count first and then reads only what was reported after it.
 */
package com.zalsano.stratissdk.service.discovery

import android.content.Context
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import com.zalsano.stratissdk.service.BleWorld
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class BLEDiscoveryJobsTest {

    @Test
    fun discoveryReportsLocksInRangeTheirRSSIMovesAndTheirLeaving() = BleWorld().use { world ->
        val host = world.signIn()
        host.call("discoverActionableDevices")
        // The first readings are the ones the world file gives the devices.
        assertEquals(-62, world.awaitLock("DeviceDiscovery.DiscoveredDevices", "E1")!!.getInt("rssi"))
        assertEquals(-70, world.awaitLock("DeviceDiscovery.DiscoveredDevices", "B2")!!.getInt("rssi"))

        // A reading within 5 of the last reported one is not news; one past it is.
        var mark = host.events.size
        // -66 is 4 from the reported -62, within 5, so no update may follow.
        world.devices.getValue("front-door").act(JSONObject().put("do", "rssi").put("rssi", -66))
        host.waitFor(1000)
        assertNull(world.reported("DeviceDiscovery.UpdatedRSSI", mark)["E1"])
        // -75 is 13 from -62, past 5, so it must be reported.
        world.devices.getValue("front-door").act(JSONObject().put("do", "rssi").put("rssi", -75))
        assertEquals(-75, world.awaitLock("DeviceDiscovery.UpdatedRSSI", "E1", mark)!!.getInt("rssi"))

        // Unseen for 45 s (the tracker reads the wall clock, so real time passes).
        mark = host.events.size
        world.devices.getValue("front-door").act(JSONObject().put("do", "leave"))
        // A 55 s wait covers the tracker's 45 s of wall-clock time with margin.
        assertNotNull(world.awaitLock("DeviceDiscovery.DevicesOutOfRange", "E1", mark, 55_000))
        // B2 keeps advertising, so only E1 leaves.
        assertNull(world.reported("DeviceDiscovery.DevicesOutOfRange", mark)["B2"])
    }

    @Test
    fun permissionAndRadioProblemsAreReportedAsErrors() = BleWorld { getJSONObject("phone").put("permissions", org.json.JSONArray()) }.use { world ->
        val host = world.signIn()
        val location = host.application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val bluetooth = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        // Marks, starts discovery and waits up to 3 s for the error; the payload is the raw JSON
        // string, quotes included.
        fun discoveryError(): String? = host.events.size.let { mark ->
            host.call("discoverActionableDevices")
            host.awaitEvent("DeviceDiscovery.Error", mark, 3000)
        }
        assertEquals("\"BLUETOOTH_PERMISSIONS_REQUIRED\"", discoveryError())
        shadowOf(host.application).grantPermissions("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With location permissions granted the permission check passes, so the GPS check is what
        // fails next.
        assertEquals("\"GPS_RADIO_OFF\"", discoveryError())
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bluetooth.disable()
        // Only with GPS back on does the Bluetooth check report.
        assertEquals("\"BLUETOOTH_POWERED_OFF\"", discoveryError())
        // Any failing check ends the call: no lock is reported, not even those found without BLE.
        assertTrue(world.reported("DeviceDiscovery.DiscoveredDevices").isEmpty())
    }

    @Test
    fun chirpLocksAreReportedAvailableAndRangedByTheirBeacons() = BleWorld().use { world ->
        val host = world.signIn(chirp = true)
        host.call("discoverActionableDevices")
        // C1 is reported available by discovery.
        assertTrue(world.awaitLock("DeviceDiscovery.DiscoveredDevices", "C1")!!.getBoolean("is_available"))
        // Its RSSI comes from its beacon's ranging, as an UpdatedRSSI event.
        assertEquals(-58, world.awaitLock("DeviceDiscovery.UpdatedRSSI", "C1")!!.getInt("rssi"))
    }

    @Test
    fun stopDeviceDiscoveryStopsTheScan() = BleWorld().use { world ->
        val host = world.signIn()
        host.call("discoverActionableDevices")
        assertNotNull(world.awaitLock("DeviceDiscovery.DiscoveredDevices", "E1"))
        val scanner = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        // Discovery registered at least one scan callback.
        assertFalse(shadowOf(scanner).scanCallbacks.isEmpty())

        host.call("stopDeviceDiscovery")
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        val mark = host.events.size
        // A move of 28 from -62 would be reported if the scan were still running.
        world.devices.getValue("front-door").act(JSONObject().put("do", "rssi").put("rssi", -90))
        host.waitFor(1000)
        assertTrue(world.reported("DeviceDiscovery.UpdatedRSSI", mark).isEmpty())
    }
}
