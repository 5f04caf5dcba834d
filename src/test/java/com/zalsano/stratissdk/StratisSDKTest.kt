/*
 * Drives StratisSDK directly, without the bridge, against the same cloud world. One test changes
 * the property ID after construction, and the other logs the consumer's own events at chosen
 * levels. Results arrive later, so the fetch waits on a CompletableFuture that the access listener
 * completes, and the log check polls the cloud for up to five seconds.
 */
package com.zalsano.stratissdk

import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.listener.StratisDeviceAccessListener
import com.zalsano.stratissdk.logger.LogLevel
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.Configuration
import com.zalsano.stratissdk.model.lock.StratisLock
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import world.Cloud

/** The SDK calls that the bridge does not offer. */
@RunWith(RobolectricTestRunner::class)
class StratisSDKTest {
    private lateinit var cloud: Cloud
    private lateinit var sdk: StratisSDK

    @Before
    fun setUp() {
        cloud = Cloud(JSONObject(javaClass.getResource("/cloud-world.json")!!.readText())).start()
        sdk = StratisSDK(RuntimeEnvironment.getApplication(), Configuration(ServerEnvironment.DEV, "token-1", true, mapOf(), "P-1"))
    }

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun requestsAndLogsUseTheNewProperty() {
        // Set after construction, so the fetch and the log metadata must both use P-2 in place of
        // the P-1 from the Configuration.
        sdk.setPropertyID("P-2")
        val fetched = CompletableFuture<Collection<StratisLock>>()
        sdk.deviceAccessListener = object : StratisDeviceAccessListener {
            override fun stratisDeviceAccessRequestCompleted(stratisSDK: StratisSDK, devices: Collection<StratisLock>, error: StratisError?) {
                fetched.complete(devices)
            }
        }
        sdk.fetchAccessibleDevices()
        // In the cloud world, property P-2 holds only B9; get throws TimeoutException if the
        // listener is never called.
        assertEquals(listOf("B9"), fetched.get(5, TimeUnit.SECONDS).map { it.identifier })
        assertEquals("P-2", Logger.metadata["propertyID"])
    }

    @Test
    fun consumerEventsAreLoggedAtTheirLevel() {
        // A Warn event with no detail is logged with an empty detailed_message.
        sdk.logEvent(LogEvent(900, "Consumer", "DoorTapped"), LogLevel.Warn, null)
        sdk.logEvent(LogEvent(901, "Consumer", "Traced"), LogLevel.Debug, "detail")
        sdk.flushLogs()
        val end = System.currentTimeMillis() + 5_000
        // Polls until Traced is present; getValue then fails the test if DoorTapped never arrived.
        while (cloud.loggedEvents.none { it.getJSONObject("event").getString("type") == "Traced" } && System.currentTimeMillis() < end) Thread.sleep(20)
        val logged = cloud.loggedEvents.associateBy { it.getJSONObject("event").getString("type") }
        assertEquals("warn", logged.getValue("DoorTapped").getJSONObject("log").getString("level"))
        assertEquals("", logged.getValue("DoorTapped").getString("detailed_message"))
        assertEquals("debug", logged.getValue("Traced").getJSONObject("log").getString("level"))
        assertEquals("detail", logged.getValue("Traced").getString("detailed_message"))
    }
}
