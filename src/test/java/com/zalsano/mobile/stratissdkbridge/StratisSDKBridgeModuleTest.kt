/*
 * Runs the bridge module's cloud-backed calls through ReactHost against a Cloud loaded from
 * cloud-world.json. The calls are fetching locks, discovery, online activation, remote logging,
 * EventBus registration and opening system settings. Each test gets a fresh cloud and phone, and
 * calls initSDK before reaching the cloud. Discovery refuses to run before a fetch has filled the
 * lock list, and activation needs discovery to have run first. Results are read from host.events,
 * where helpers look only past an event count saved before the call.
 */
package com.zalsano.mobile.stratissdkbridge

import android.provider.Settings
import android.util.Base64
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.model.lock.EngageLock
import com.zalsano.stratissdk.model.lock.StratisLock
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.AndroidKeyStoreProvider
import world.Cloud
import world.ReactHost

/** The jobs that run through the cloud, started as React Native starts them. */
@RunWith(RobolectricTestRunner::class)
class StratisSDKBridgeModuleTest {
    private lateinit var cloud: Cloud
    private lateinit var host: ReactHost

    @Before
    fun setUp() {
        cloud = Cloud(JSONObject(javaClass.getResource("/cloud-world.json")!!.readText())).start()
        host = ReactHost()
        // The phone gets only location permissions here.
        host.setUpPhone(JSONObject().put("permissions", JSONArray(listOf("ACCESS_COARSE_LOCATION", "ACCESS_FINE_LOCATION"))))
    }

    @After
    fun tearDown() = cloud.stop()

    private fun initSDK(propertyID: String = "P-1", remoteLogging: Boolean = false) = host.call("initSDK", JSONObject()
        .put("serverEnvironment", "DEV").put("accessToken", "token-1").put("propertyID", propertyID)
        .put("remoteLoggingEnabled", remoteLogging).put("loggingMetadata", JSONObject().put("app", "test"))
        .put("propertyIntegrations", JSONObject()))

    /** Fetches the locks; returns the Success payload, or null and leaves the Failed event in host.events. */
    private fun fetch(): JSONArray? {
        val after = host.events.size
        host.call("fetchAccessibleDevices")
        // Waits up to 3 seconds for Success raised after this call and parses its payload as the
        // lock array.
        host.awaitEvent("FetchAccessibleDevices.Success", after, 3_000)?.let { return JSONArray(it) }
        // With no Success in time, a Failed event raised after this call must be present, or the
        // test fails.
        assertTrue(host.events.drop(after).any { it.first == "FetchAccessibleDevices.Failed" })
        return null
    }

    /**
     * Parses the payload of the latest event with that name.
     */
    private fun failure(name: String) = JSONObject(host.events.last { it.first == name }.second)

    private fun activate(id: String): JSONObject {
        val after = host.events.size
        host.call("activateDevice", id)
        val complete = JSONObject(host.awaitEvent("DeviceActivation.ActivationComplete", after)!!)
        assertEquals(id, complete.getString("deviceId"))
        // The first event after the call must be ActivationStarted, ahead of anything else the
        // activation raises.
        assertEquals("DeviceActivation.ActivationStarted", host.events[after].first)
        return complete
    }

    @Test
    fun fetchListsEveryLockOfThePropertyAndGivesEngageLocksTheServersToken() {
        initSDK()
        val locks = fetch()!!
        assertEquals("FetchAccessibleDevices.Started", host.events.first().first)
        // Maps each lock's id to its unlock_technology; the eight ids match the count that
        // laterRequestsCarryTheNewAccessToken expects.
        val technologies = (0 until locks.length()).associate { locks.getJSONObject(it).let { lock -> lock.getString("id") to lock.getString("unlock_technology") } }
        assertEquals(mapOf("E1" to "engageBLE", "B1" to "brivoOnline", "B3" to "brivoOnline", "B2" to "brivoBLE", "D1" to "dormaKabaBLE",
            "S1" to "saltoBLE", "C1" to "chirp", "C2" to "chirp"), technologies)
        // Only two locks carry is_available, the first true and the second false.
        assertEquals(listOf(true, false), (0 until locks.length()).map { locks.getJSONObject(it) }.filter { it.has("is_available") }.map { it.getBoolean("is_available") })

        // Reads the module's private accessibleDevices field by reflection to get at the
        // EngageLock's token.
        val devices = host.module.javaClass.getDeclaredField("accessibleDevices").apply { isAccessible = true }.get(host.module) as Collection<*>
        val token = devices.filterIsInstance<EngageLock>().single().authToken!!
        val siteKey = Cloud.hex("00112233445566778899aabbccddeeff")
        // With NoPadding, doFinal throws unless the token's length is a multiple of 16 bytes.
        val plain = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(siteKey, "AES"), IvParameterSpec(ByteArray(16))) }
            .doFinal(token.token)
        // Decrypting with the site key must give the lock's deviceUID bytes followed by its
        // tempKey.
        assertTrue(plain.contentEquals(token.deviceUID + token.tempKey))
    }

    @Test
    fun fetchFailsWithTheServersCode() {
        initSDK(propertyID = "P-404")
        assertNull(fetch())
        // The code in the Failed payload is SERVER_ERROR for a property the cloud does not know.
        assertEquals("SERVER_ERROR", failure("FetchAccessibleDevices.Failed").getString("code"))
    }

    @Test
    fun laterRequestsCarryTheNewAccessToken() {
        initSDK()
        host.call("setAccessToken", "token-2")
        // The cloud still expects token-1, so the module's new token is refused as
        // USER_UNAUTHORIZED.
        assertNull(fetch())
        assertEquals("USER_UNAUTHORIZED", failure("FetchAccessibleDevices.Failed").getString("code"))
        cloud.accessToken = "token-2"
        // Once the cloud accepts token-2, the same module fetches all eight locks, so the new
        // token was sent.
        assertEquals(8, fetch()!!.length())
    }

    @Test
    fun discoveryReportsTheLocksThatNeedNoRadioAndRefusesAnEmptyList() {
        initSDK()
        host.call("discoverActionableDevices")
        // With no fetch yet the lock list is empty, and the error payload is the JSON string of
        // its code.
        assertEquals("\"EMPTY_DEVICE_LIST_PROVIDED\"", host.awaitEvent("DeviceDiscovery.Error"))

        fetch()
        val after = host.events.size
        host.call("discoverActionableDevices")
        host.waitFor(1_000)
        // Discovery may report over several events within the second, so all their ids are
        // gathered; containsAll lets other reported locks pass.
        val discovered = host.events.drop(after).filter { it.first == "DeviceDiscovery.DiscoveredDevices" }
            .flatMap { JSONArray(it.second).let { locks -> (0 until locks.length()).map { i -> locks.getJSONObject(i).getString("id") } } }
        assertTrue(discovered.containsAll(listOf("S1", "B1", "B3", "C1", "C2")))
    }

    @Test
    fun onlineLocksOpenThroughTheServer() {
        initSDK()
        fetch()
        // Before discovery, B1 is not actionable yet and activation is refused.
        assertEquals("DEVICE_DISCOVERY_REQUIRED", activate("B1").getString("error"))
        host.call("discoverActionableDevices")
        host.waitFor(500)

        assertEquals("ACTIVATION_SUCCESS", activate("B1").getString("message"))
        // Activating B1 opens access point 5001, and C1 is opened by its own id.
        assertEquals(listOf("5001"), cloud.openedAccessPoints)
        assertEquals("ACTIVATION_SUCCESS", activate("C1").getString("message"))
        assertEquals(listOf("C1"), cloud.openedChirpLocks)
    }

    @Test
    fun onlineActivationReportsWhatStopsIt() {
        initSDK()
        fetch()
        host.call("discoverActionableDevices")
        host.waitFor(500)
        // B3 and C2 fail even after discovery.
        assertEquals("DEVICE_ACTIVATION_FAILED", activate("B3").getString("error"))
        assertEquals("DEVICE_ACTIVATION_FAILED", activate("C2").getString("error"))
        cloud.deniedAccessPoints.add("5001")
        // Once 5001 is denied, B1 fails too.
        assertEquals("DEVICE_ACTIVATION_FAILED", activate("B1").getString("error"))
        cloud.accessToken = "token-2"
        // Once the cloud expects token-2, the module's token-1 is refused and B1 fails.
        assertEquals("DEVICE_ACTIVATION_FAILED", activate("B1").getString("error"))
        // No failed activation may have opened anything.
        assertTrue(cloud.openedAccessPoints.isEmpty() && cloud.openedChirpLocks.isEmpty())
    }

    @Test
    fun flushedLogsReachTheLogEndpointOnlyWhenRemoteLoggingIsOn() {
        initSDK(remoteLogging = false)
        // Items that earlier tests logged while logging was still on are not this initSDK's.
        Logger.clearLoggedItems()
        host.call("flushLogs")
        host.waitFor(500)
        // With remote logging off, flushLogs sends nothing within half a second.
        assertTrue(cloud.loggedEvents.isEmpty())

        // A second initSDK turns remote logging on for the same host.
        initSDK(remoteLogging = true)
        host.call("flushLogs")
        val end = System.currentTimeMillis() + 5_000
        while (cloud.loggedEvents.isEmpty() && System.currentTimeMillis() < end) host.waitFor(50)
        // Each logged event's labels carry the property, the app value from loggingMetadata and a
        // non-empty device_arch.
        val labels = cloud.loggedEvents.first().getJSONObject("labels")
        assertEquals("P-1", labels.getString("propertyID"))
        assertEquals("test", labels.getString("app"))
        assertTrue(labels.getString("device_arch").isNotEmpty())
    }

    @Test
    fun deinitializeUnregistersFromEventBus() {
        AndroidKeyStoreProvider.install()
        initSDK()
        host.call("registerMobileKey", "1234")
        // registerMobileKey has registered the module with EventBus, which deinitialize must undo.
        assertTrue(EventBus.getDefault().isRegistered(host.module))
        host.call("deinitialize")
        assertFalse(EventBus.getDefault().isRegistered(host.module))
    }

    @Test
    fun settingsOpenOnlyWhenAnActivityResolves() {
        host.call("openBLESettings")
        // No settings activity resolves on this phone, so nothing is started.
        assertTrue(host.activities.isEmpty())

        host.setUpPhone(JSONObject().put("settings", true))
        host.call("openBLESettings")
        host.call("openLocationSettings")
        // Once settings resolve, both actions are started in call order.
        assertEquals(listOf(Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS), host.activities)
    }
}
