/*
 * Covers DormaKaba activation through the LEGIC manager: a granted activation deactivates its file
 * at once, a refused one keeps the file until a timer fires, and each timer deactivates only its
 * own file. Every test stores its world in a field so the @After method closes the devices and
 * cloud even when an assertion fails. The event checks use a mark taken after discovery, so only
 * the activation's events count.
 */
package com.zalsano.stratissdk.service.activation

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.zalsano.stratissdk.service.discovery.DormaKabaWorld
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DormaKabaDeviceActivationServiceTest {
    /**
     * Set by each test; null when a test fails before building one.
     */
    private var world: DormaKabaWorld? = null

    @After
    fun stop() {
        world?.close()
    }

    /**
     * Event names after the mark, duplicates collapsed in first-seen order.
     */
    private fun eventsAfter(from: Int) = world!!.host.events.drop(from).map { it.first }.distinct()

    @Test
    fun lockGrantsAccessAndTheFileIsDeactivatedAtOnce() {
        val world = DormaKabaWorld(backend = true).also { world = it }
        world.discover()
        val from = world.host.events.size

        world.host.call("activateDevice", "D1")
        // Waiting for the deactivation makes all four expected events present before the list is
        // compared.
        world.host.awaitEvent("DeviceDeactivation.DeactivationComplete", from)

        assertEquals(
            listOf("DeviceActivation.ActivationStarted", "DeviceActivation.PresentActivationInstructions",
                "DeviceActivation.ActivationComplete", "DeviceDeactivation.DeactivationComplete"),
            eventsAfter(from)
        )
        // Reads the payload of the first ActivationComplete after the mark.
        assertEquals("ACTIVATION_SUCCESS", JSONObject(world.host.awaitEvent("DeviceActivation.ActivationComplete", from)!!).getString("message"))
    }

    @Test
    fun lockRefusesAnotherRoomsFileWhichIsDeactivatedAfterTheTimeout() {
        // The lock in range is Unit 202's; D2 is Unit 203.
        val world = DormaKabaWorld(backend = true, remoteLogging = true).also { world = it }
        world.discover()
        val from = world.host.events.size

        world.host.call("activateDevice", "D2")
        val complete = JSONObject(world.host.awaitEvent("DeviceActivation.ActivationComplete", from)!!)
        assertEquals("DEVICE_ACTIVATION_FAILED", complete.getString("error"))
        // Pushes the buffered logs to the cloud; the wait lets them arrive.
        world.host.call("flushLogs")
        world.host.waitFor(500)
        // Reads loggedEvents under the cloud's lock, as registeredDevices does for its map.
        assertTrue(synchronized(world.cloud) { world.cloud.loggedEvents.any { "Invalid mobile pass, contact staff" in it.toString() } })
        // No deactivation within 300 ms: after a refusal the file stays active until the timeout.
        assertNull(world.host.awaitEvent("DeviceDeactivation.DeactivationComplete", from, 300))

        // Moves the host clock past the timeout, which releases D2's file.
        world.host.advance(8000)
        assertEquals("D2", JSONObject(world.host.awaitEvent("DeviceDeactivation.DeactivationComplete", from)!!).getString("deviceId"))
    }

    @Test
    fun theFirstTimerDeactivatesItsOwnFileWhenAnotherLockIsActivatedMeanwhile() {
        val world = DormaKabaWorld(backend = true).also { world = it }
        world.discover()
        val from = world.host.events.size
        world.host.call("activateDevice", "D2")
        world.host.awaitEvent("DeviceActivation.ActivationComplete", from)
        // D2 was refused, so its timer is still pending when D1 is activated 4 s later.
        world.host.advance(4000)
        world.host.call("activateDevice", "D1")
        // D1 is granted, so its file is deactivated at once.
        world.host.awaitEvent("DeviceDeactivation.DeactivationComplete", from)

        // 4 s + 4 s = 8 s since D2's refusal, the span that released its file in the previous
        // test; no file is left active.
        world.host.advance(4000)
        assertTrue(LegicMobileSdkManager.getInstance(world.host.application).activeFiles.isEmpty())
    }
}
