package com.zalsano.stratissdk.service.activation

import com.zalsano.stratissdk.service.BleWorld
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.BrivoLockDevice
import world.EngageLockDevice

@RunWith(RobolectricTestRunner::class)
class BLEActivationJobsTest {

    /** Discovers the locks, activates [id] and gives the activation's events (name, payload) up to its ActivationComplete. */
    private fun BleWorld.activate(id: String): List<Pair<String, JSONObject>> {
        val host = signIn()
        host.call("discoverActionableDevices")
        awaitLock("DeviceDiscovery.DiscoveredDevices", "E1")
        awaitLock("DeviceDiscovery.DiscoveredDevices", "B2")
        val mark = host.events.size
        host.call("activateDevice", id)
        checkNotNull(host.awaitEvent("DeviceActivation.ActivationComplete", mark))
        return host.events.drop(mark).filter { it.first.startsWith("DeviceActivation.") }.map { it.first to JSONObject(it.second) }
    }

    private fun List<Pair<String, JSONObject>>.outcome() = last { it.first == "DeviceActivation.ActivationComplete" }.second

    @Test
    fun engageLockOpensAndTheUnlockIsReported() = BleWorld().use { world ->
        val events = world.activate("E1")
        assertEquals("DeviceActivation.ActivationStarted", events.first().first)
        assertEquals("ACTIVATION_SUCCESS", events.outcome().getString("message"))
        assertEquals(listOf("UNLOCK:E0A1B2C3:1"), (world.devices.getValue("front-door") as EngageLockDevice).performed)
        world.host.waitFor(500)
        assertTrue(world.cloud.unlockResults.any { it.getString("lockId") == "E1" && it.getBoolean("success") })

        // The session's 20 s connection timer must not report a second outcome.
        world.host.advance(21_000)
        assertEquals(1, world.host.events.count { it.first == "DeviceActivation.ActivationComplete" })
    }

    @Test
    fun brivoLockOpensForItsAccessPoint() = BleWorld().use { world ->
        assertEquals("ACTIVATION_SUCCESS", world.activate("B2").outcome().getString("message"))
        assertEquals(listOf("5002"), (world.devices.getValue("garage") as BrivoLockDevice).opened)
    }

    @Test
    fun saltoLockOpensOnceTheUserPresentsThePhone() = BleWorld().use { world ->
        val events = world.activate("S1")
        assertTrue(events.any { it.first == "DeviceActivation.PresentActivationInstructions" })
        assertEquals("ACTIVATION_SUCCESS", events.outcome().getString("message"))
    }

    @Test
    fun locksThatRefuseEndTheActivationWithAnError() {
        fun JSONObject.device(id: String) = getJSONArray("devices").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }.first { it.getString("id") == id }
        fun JSONObject.lock(id: String) = getJSONObject("cloud").getJSONObject("properties").getJSONObject("P-200").getJSONArray("locks")
            .let { l -> (0 until l.length()).map { l.getJSONObject(it) } }.first { it.getString("id") == id }
        BleWorld {
            device("front-door").put("site_key", "00000000000000000000000000000000") // the token is not from its site
            device("garage").put("credential", "another-credential")
            lock("S1").put("salto_binary_key_data", "not key data!")
        }.use { world ->
            for (id in listOf("E1", "B2", "S1")) {
                assertEquals(id, "DEVICE_ACTIVATION_FAILED", world.activate(id).outcome().getString("error"))
            }
            assertTrue((world.devices.getValue("front-door") as EngageLockDevice).performed.isEmpty())
            assertTrue((world.devices.getValue("garage") as BrivoLockDevice).opened.isEmpty())
            assertTrue(world.cloud.unlockResults.isEmpty())
            // Neither the Engage connection timer nor Brivo's retry timer reports a second outcome.
            world.host.advance(21_000)
            assertEquals(3, world.host.events.count { it.first == "DeviceActivation.ActivationComplete" })
        }
    }
}
