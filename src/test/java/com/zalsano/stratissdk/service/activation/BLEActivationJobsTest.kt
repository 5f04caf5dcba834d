/*
 * Exercises lock activation end to end over the simulated BLE world: each test builds a BleWorld,
 * optionally altering its JSON first, signs in, discovers and calls activateDevice through the
 * host. It then checks the DeviceActivation events, what each simulated lock recorded and the
 * cloud's unlock results. The helpers share one pattern: note the host's event count before a
 * call, then read only the events after that mark. Several tests advance the host clock past the
 * sessions' timers afterwards, to prove a finished activation reports exactly one
 * ActivationComplete.
 */
package com.zalsano.stratissdk.service.activation

import android.os.Looper
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.session.BrivoBLEUnlockSession
import com.zalsano.stratissdk.ble.session.EngageUnlockSession
import com.zalsano.stratissdk.constants.UnlockTechnology
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.model.lock.BrivoBLELock
import com.zalsano.stratissdk.model.lock.EngageLock
import com.zalsano.stratissdk.model.lock.StratisLockMetadata
import com.zalsano.stratissdk.service.BleWorld
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.BrivoLockDevice
import world.EngageLockDevice

@RunWith(RobolectricTestRunner::class)
class BLEActivationJobsTest {

    /** Discovers the locks, activates [id] and gives the activation's events (name, payload) up to its ActivationComplete. */
    private fun BleWorld.activate(id: String): List<Pair<String, JSONObject>> {
        // Every call signs in anew, so the loop in the refusal test signs in once per lock.
        val host = signIn()
        host.call("discoverActionableDevices")
        // Only E1 and B2 are awaited; S1 is activated without waiting for its own discovery event.
        awaitLock("DeviceDiscovery.DiscoveredDevices", "E1")
        awaitLock("DeviceDiscovery.DiscoveredDevices", "B2")
        // Events before this mark come from sign-in and discovery; the lookups below skip them.
        val mark = host.events.size
        host.call("activateDevice", id)
        // Fails the test if no ActivationComplete arrives after the mark within awaitEvent's wait.
        checkNotNull(host.awaitEvent("DeviceActivation.ActivationComplete", mark))
        // Keeps only DeviceActivation events, parsing each payload into a JSONObject.
        return host.events.drop(mark).filter { it.first.startsWith("DeviceActivation.") }.map { it.first to JSONObject(it.second) }
    }

    /**
     * Takes the last ActivationComplete, so a stray second one would be the one read; it throws if
     * there is none.
     */
    private fun List<Pair<String, JSONObject>>.outcome() = last { it.first == "DeviceActivation.ActivationComplete" }.second

    /**
     * Used inside BleWorld's change lambdas, whose receiver is the world JSON; it throws if no
     * entry in "devices" has that id.
     */
    private fun JSONObject.device(id: String) = getJSONArray("devices").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }.first { it.getString("id") == id }

    @Test
    fun engageLockOpensAndTheUnlockIsReported() = BleWorld().use { world ->
        val events = world.activate("E1")
        assertEquals("DeviceActivation.ActivationStarted", events.first().first)
        assertEquals("ACTIVATION_SUCCESS", events.outcome().getString("message"))
        // The Engage device records each command it carries out; exactly one unlock is expected.
        assertEquals(listOf("UNLOCK:E0A1B2C3:1"), (world.devices.getValue("front-door") as EngageLockDevice).performed)
        // Gives the unlock result time to reach the cloud before it is checked.
        world.host.waitFor(500)
        assertTrue(world.cloud.unlockResults.any { it.getString("lockId") == "E1" && it.getBoolean("success") })

        // The session's 20 s connection timer must not report a second outcome.
        world.host.advance(21_000)
        // Counts over all events, not just since the mark; only one activation ran, so 1 means the
        // 20 s timer stayed quiet.
        assertEquals(1, world.host.events.count { it.first == "DeviceActivation.ActivationComplete" })
    }

    @Test
    fun brivoLockOpensForItsAccessPoint() = BleWorld().use { world ->
        assertEquals("ACTIVATION_SUCCESS", world.activate("B2").outcome().getString("message"))
        // The Brivo device records the access point it opened, the one the lock's metadata names.
        assertEquals(listOf("5002"), (world.devices.getValue("garage") as BrivoLockDevice).opened)
    }

    @Test
    fun saltoLockOpensOnceTheUserPresentsThePhone() = BleWorld().use { world ->
        val events = world.activate("S1")
        // Salto succeeds only after the user is asked to present the phone.
        assertTrue(events.any { it.first == "DeviceActivation.PresentActivationInstructions" })
        assertEquals("ACTIVATION_SUCCESS", events.outcome().getString("message"))
    }

    @Test
    fun locksThatRefuseEndTheActivationWithAnError() {
        // Finds a lock by id in the cloud's lock list for property P-200.
        fun JSONObject.lock(id: String) = getJSONObject("cloud").getJSONObject("properties").getJSONObject("P-200").getJSONArray("locks")
            .let { l -> (0 until l.length()).map { l.getJSONObject(it) } }.first { it.getString("id") == id }
        BleWorld {
            device("front-door").put("site_key", "00000000000000000000000000000000") // the token is not from its site
            // A credential the garage lock does not hold, so it refuses the command.
            device("garage").put("credential", "another-credential")
            // Salto key data that cannot be used, so S1 fails too.
            lock("S1").put("salto_binary_key_data", "not key data!")
        }.use { world ->
            for (id in listOf("E1", "B2", "S1")) {
                // The id is the assertion message, naming the lock that did not fail.
                assertEquals(id, "DEVICE_ACTIVATION_FAILED", world.activate(id).outcome().getString("error"))
            }
            // A refused activation leaves no command performed, no door opened and no unlock
            // result in the cloud.
            assertTrue((world.devices.getValue("front-door") as EngageLockDevice).performed.isEmpty())
            assertTrue((world.devices.getValue("garage") as BrivoLockDevice).opened.isEmpty())
            assertTrue(world.cloud.unlockResults.isEmpty())
            // Neither the Engage connection timer nor Brivo's retry timer reports a second outcome.
            world.host.advance(21_000)
            // Three activations, three outcomes: no timer added a fourth.
            assertEquals(3, world.host.events.count { it.first == "DeviceActivation.ActivationComplete" })
        }
    }

    @Test
    fun aLockWithoutItsBluetoothDeviceEndsOnceWithoutStarting() {
        // A bare peripheral manager on the Robolectric application, with no world, so no Bluetooth
        // device exists for either lock.
        val manager = BLEPeripheralManager(RuntimeEnvironment.getApplication())
        val meta = StratisLockMetadata(null, false, "B0B1C2D3", null, "Garage", null, null, "5002")
        val events = mutableListOf<DeviceActivationEvent>()
        EngageUnlockSession(EngageLock(null, "ssl2101", "E1", "Front Door", true, meta, UnlockTechnology.ENGAGE_BLE), manager).performUnlockSequence { e, _ -> events.add(e) }
        BrivoBLEUnlockSession(BrivoBLELock(null, "brivo", "B2", "Garage", true, meta, UnlockTechnology.BRIVO_BLE, "c", "77"), manager).performUnlockSequence { e, _ -> events.add(e) }
        // One COMPLETE each: no STARTED after it, and no COMPLETE from the Engage connection timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // Exactly two events, both COMPLETE, even after the looper runs 21 s past the Engage
        // timer.
        assertEquals(listOf(DeviceActivationEvent.COMPLETE, DeviceActivationEvent.COMPLETE), events)
    }

    /**
     * The loop runs once with notify_descriptor set to false and once with notify_refused set to
     * true.
     */
    @Test
    fun aNotificationTheLockCannotTakeDoesNotHoldBackTheCommand() {
        // The subscription fails alone (no configuration descriptor, or the stack refuses it); the command still goes out.
        for (setting in listOf("notify_descriptor", "notify_refused")) BleWorld { device("garage").put(setting, setting == "notify_refused") }.use { world ->
            assertEquals(setting, "ACTIVATION_SUCCESS", world.activate("B2").outcome().getString("message"))
        }
    }

    /**
     * GATT status 133 on connect must end the activation with a failure, not hang it.
     */
    @Test
    fun aConnectionFailingWithGattStatus133EndsTheActivation() = BleWorld { device("garage").put("connect_status", 133) }.use { world ->
        assertEquals("DEVICE_ACTIVATION_FAILED", world.activate("B2").outcome().getString("error"))
    }

    @Test
    fun aBrivoLockThatFallsSilentIsLeftAfterItsRetryAndAnEarlierRefusalStaysQuiet() = BleWorld {
        // With answers at 1, the first activation's refusal is the garage's one answer; the second
        // activation's commands go unanswered.
        device("garage").put("credential", "another-credential").put("answers", 1)
    }.use { world ->
        assertEquals("DEVICE_ACTIVATION_FAILED", world.activate("B2").outcome().getString("error"))
        val mark = world.host.events.size
        // Activates again directly; the helper would sign in and discover once more.
        world.host.call("activateDevice", "B2")
        // Lets the second session's command go out before the clock is moved.
        world.host.waitFor(1000)
        // Two 6 s timeouts: a retry, then the session gives up. The refused session's timer must not resend into this one.
        repeat(2) { world.host.advance(6_000); world.host.waitFor(300) }
        // The silent session reports one outcome after its retry fails.
        assertEquals(1, world.host.events.drop(mark).count { it.first == "DeviceActivation.ActivationComplete" })
        val garage = world.devices.getValue("garage") as BrivoLockDevice
        // The refused command, then the silent session's command and its one retry.
        assertEquals(3, garage.received)
        assertFalse(garage.linked)
    }
}
