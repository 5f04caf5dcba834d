/*
 * Builds a DormaKaba property world and tests that discovery registers the phone with the LEGIC
 * backend, reports failure when no backend knows the token, and that deinitialize drops the
 * registration. DormaKabaWorld writes its world JSON inline: two units, D1 and D2, with a lock
 * device only for Unit 202, plus a LEGIC backend device when asked. Construction starts the host,
 * cloud and devices, then initializes the SDK and fetches the accessible devices, so every test
 * begins signed in. Tests then call discover and read the cloud's registrations for P-1. The
 * @After method closes the world's devices and stops its cloud.
 */
package com.zalsano.stratissdk.service.discovery

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.Cloud
import world.Devices
import world.ReactHost
import world.WorldDevice

/** A property with two DormaKaba units; the world's devices are the LEGIC backend and/or the lock of Unit 202. */
internal class DormaKabaWorld(backend: Boolean, remoteLogging: Boolean = false) : AutoCloseable {
    /**
     * Both locks share one unlock technology; only DK0001, Unit 202's serial, has a device in the
     * world.
     */
    private val world = JSONObject("""{
        "phone": {"permissions": ["ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT"]},
        "cloud": {"accessToken": "token-1", "properties": {"P-1": {"locks": [
            {"id": "D1", "name": "Unit 202", "model": "dormakaba", "unlock_technology": "DormaKaba (BLE)",
             "meta": {"resident_lock": true, "unit_name": "Unit 202", "unit_id": 202, "serial_number": "DK0001"}},
            {"id": "D2", "name": "Unit 203", "model": "dormakaba", "unlock_technology": "DormaKaba (BLE)",
             "meta": {"resident_lock": true, "unit_name": "Unit 203", "unit_id": 203, "serial_number": "DK0002"}}]}}},
        "devices": [{"type": "dormakaba", "id": "DK1", "room": "Unit 202", "serial": "DK0001"}]}""")
        .apply { if (backend) getJSONArray("devices").put(JSONObject().put("type", "legicBackend")) }
    /**
     * The phone is set up with all four permissions before anything runs.
     */
    val host = ReactHost().apply { setUpPhone(world.getJSONObject("phone")) }
    val cloud = Cloud(world.getJSONObject("cloud")).start()
    /**
     * Declared after host and cloud, because starting the devices needs both.
     */
    private val devices: Map<String, WorldDevice> = Devices.start(world, host, cloud)

    /**
     * Runs after the property initializers, so the devices are up before initSDK.
     */
    init {
        host.call("initSDK", JSONObject().put("serverEnvironment", "DEV").put("accessToken", "token-1").put("propertyID", "P-1")
            .put("remoteLoggingEnabled", remoteLogging).put("loggingMetadata", JSONObject()).put("propertyIntegrations", JSONObject()))
        host.call("fetchAccessibleDevices")
        // Construction fails if fetchAccessibleDevices does not succeed.
        assertNotNull(host.awaitEvent("FetchAccessibleDevices.Success"))
    }

    /** Discovers the property's locks; returns the ids of the locks discovered. */
    fun discover(): List<String> {
        host.call("discoverActionableDevices")
        // Looks from the first event on, with no mark; an empty list when no DiscoveredDevices
        // event arrives.
        val found = JSONArray(host.awaitEvent("DeviceDiscovery.DiscoveredDevices") ?: return emptyList())
        return (0 until found.length()).map { found.getJSONObject(it).getString("id") }
    }

    /**
     * The registrations the cloud holds for P-1, empty when there are none.
     */
    fun registeredDevices() = synchronized(cloud) { cloud.dormaKabaRegistrations["P-1"].orEmpty().toSet() }

    override fun close() {
        devices.values.forEach { it.close() }
        cloud.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
class DormaKabaDeviceDiscoveryServiceTest {
    private var world: DormaKabaWorld? = null

    @After
    fun stop() {
        world?.close()
    }

    @Test
    fun locksBecomeActionableOnceTheirFilesAreDeployed() {
        val world = DormaKabaWorld(backend = true).also { world = it }
        // Both units are discovered, though only Unit 202's lock is in range, and one device is
        // registered.
        assertEquals(listOf("D1", "D2"), world.discover())
        assertEquals(1, world.registeredDevices().size)
    }

    @Test
    fun failedRegistrationIsReportedAndLeavesLocksUndiscovered() {
        // No LEGIC backend knows the token the cloud issues.
        val world = DormaKabaWorld(backend = false).also { world = it }
        world.host.call("discoverActionableDevices")
        // The error payload is a JSON string, hence the quotes.
        assertEquals("\"DORMAKABA_DISCOVERY_FAILED\"", world.host.awaitEvent("DeviceDiscovery.Error"))

        world.host.call("activateDevice", "D1")
        // A failed discovery leaves D1 undiscovered, so activating it is refused.
        assertEquals("DEVICE_DISCOVERY_REQUIRED", JSONObject(world.host.awaitEvent("DeviceActivation.ActivationComplete")!!).getString("error"))
        assertFalse(world.host.events.any { it.first == "DeviceDiscovery.DiscoveredDevices" })
    }

    @Test
    fun deinitializeDropsTheRegistration() {
        val world = DormaKabaWorld(backend = true).also { world = it }
        assertEquals(listOf("D1", "D2"), world.discover())

        world.host.call("deinitialize")
        // The registration is dropped asynchronously; this polls every 20 ms for up to 5 s.
        val end = System.currentTimeMillis() + 5000
        while (world.registeredDevices().isNotEmpty() && System.currentTimeMillis() < end) world.host.waitFor(20)
        assertEquals(emptySet<String>(), world.registeredDevices())

        val events = world.host.events.size
        world.host.call("activateDevice", "D1")
        // After deinitialize, D1 needs a new discovery before it can be activated.
        assertEquals("DEVICE_DISCOVERY_REQUIRED", JSONObject(world.host.awaitEvent("DeviceActivation.ActivationComplete", events)!!).getString("error"))
    }
}
