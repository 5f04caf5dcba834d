/*
 * Drives the mobile key flow through the bridge module under Robolectric. start builds a cloud, a
 * phone with Bluetooth permissions and NFC, and the listed simulated readers, then calls initSDK.
 * register waits for the Provisioned event, and each test then starts, stops or clears the
 * credential and checks three things: the event names, the "path status" requests the cloud
 * served, and what each reader accepted. Work that ends on other threads is awaited with until or
 * awaitEvent. Helpers take an event count to look past, so events from earlier steps stay out of
 * each check.
 */
package com.zalsano.mobile.stratissdkbridge

import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import com.zalsano.mobile.R
import com.zalsano.mobile.chirp.StratisMobileKeyBleService
import com.zalsano.stratissdk.wavelynx.vendor.service.MobileKeyNfcService
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Identity
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.AndroidKeyStoreProvider
import world.Cloud
import world.Devices
import world.MobileKeyBleReader
import world.MobileKeyNfcReader
import world.PhoneNfc
import world.ReactHost
import world.WorldDevice

@RunWith(RobolectricTestRunner::class)
class MobileKeyTest {
    /**
     * The same PIN is given both to registerMobileKey and to startMobileKeyService.
     */
    private val pin = "1234"
    private lateinit var cloud: Cloud
    private lateinit var host: ReactHost
    private var devices = emptyMap<String, WorldDevice>()
    /**
     * Filled by the cloud's callback with one "path status" string per request, and compared by
     * the tests with the expected order of requests.
     */
    private val served = CopyOnWriteArrayList<String>()

    /**
     * The cloud knows only property P-1, so any other ID, such as P-404, finds no entry in its
     * properties.
     */
    private fun start(property: String = "P-1", devices: JSONArray = JSONArray()) {
        AndroidKeyStoreProvider.install()
        cloud = Cloud(JSONObject().put("accessToken", "token-1").put("properties", JSONObject().put("P-1", JSONObject().put("locks", JSONArray())))) { path, status ->
            served.add("$path $status")
        }.start()
        host = ReactHost()
        host.setUpPhone(JSONObject().put("permissions", JSONArray(listOf("ACCESS_FINE_LOCATION", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT"))).put("nfc", true))
        // Keyed by each device's id, so tests can fetch a reader by the id they gave it and cast
        // it to its reader type.
        this.devices = Devices.start(JSONObject().put("devices", devices), host, cloud)
        host.call("initSDK", JSONObject().put("serverEnvironment", "DEV").put("accessToken", "token-1").put("propertyID", property)
            .put("remoteLoggingEnabled", false).put("loggingMetadata", JSONObject()).put("propertyIntegrations", JSONObject()))
    }

    @After
    fun tearDown() {
        host.call("stopMobileKeyService")
        host.call("deinitialize")
        devices.values.forEach { it.close() }
        // runCatching lets a second stop pass quietly, since aServerStepThatFailsEndsInAnError has
        // already stopped the cloud itself.
        runCatching { cloud.stop() }
    }

    private fun register() {
        // Counting the events before the call means awaitEvent only matches a Provisioned raised
        // by this registration, not one from an earlier step.
        val after = host.events.size
        host.call("registerMobileKey", pin)
        assertNotNull(host.awaitEvent("MobileKeyActivation.Provisioned", after))
    }

    private fun eventNames(after: Int = 0) = host.events.drop(after).map { it.first }

    /**
     * single() fails the test unless the cloud has issued exactly one credential.
     */
    private fun issued(): JSONObject = cloud.issuedCredentials.values.single()

    /**
     * The first entry of the access payload's meta array; the BLE and NFC readers must receive it
     * as "access <card>".
     */
    private fun card() = issued().getJSONObject("payloads").getJSONObject("access").getJSONArray("meta").getString(0)

    /**
     * Polls every 20 ms through host.waitFor for up to millis (5 s by default), then checks the
     * condition once more, so a timeout fails on assertTrue instead of passing silently.
     */
    private fun until(millis: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) host.waitFor(20)
        assertTrue(condition())
    }

    @Test
    fun registerMobileKeyMakesTheIdentityAndIsIssuedAndProvisionedACredential() {
        start()
        register()

        // A successful registration raises exactly these three events, in this order, and nothing
        // else.
        assertEquals(listOf("MobileKeyActivation.Generated", "MobileKeyActivation.Retrieved", "MobileKeyActivation.Provisioned"), eventNames())
        // Device registration, then refresh, then credential creation, each answered with status
        // 200.
        assertEquals(listOf("/device/register 200", "/device/refresh 200", "/chirp/access/credential/wavelynx/create 200"), served)
        assertTrue(SecureStore.exists(host.application))
        assertEquals("EC", Identity.keyPair!!.public.algorithm)
        // The provisioned identifier is the card's text after ':' read as a decimal number and
        // written in hex, e.g. "x:255" gives "ff".
        assertEquals(setOf(card().substringAfter(':').toBigInteger().toString(16)), cloud.provisionedIdentifiers)
    }

    @Test
    fun aServerStepThatFailsEndsInAnError() {
        // The provision endpoint does not know the property.
        start(property = "P-404")
        host.call("registerMobileKey", pin)
        assertEquals("{\"debugMessage\":\"Unknown property\"}", host.awaitEvent("MobileKeyActivation.Error"))
        // The server failure comes after Generated and Retrieved, so the two local steps still ran
        // before the error.
        assertEquals(listOf("MobileKeyActivation.Generated", "MobileKeyActivation.Retrieved", "MobileKeyActivation.Error"), eventNames())

        // The credential server cannot be reached.
        cloud.stop()
        // Clearing first makes this registration go to the server again, and with the cloud
        // stopped that request is refused.
        host.call("clearMobileKeyCredential")
        val after = host.events.size
        host.call("registerMobileKey", pin)
        until { eventNames(after).contains("MobileKeyActivation.Error") }
        // Unlike the first attempt, no Generated or Retrieved event comes before the Error here.
        assertEquals(listOf("MobileKeyActivation.Error"), eventNames(after))
        assertTrue(host.events.last().second.contains("Connection refused"))
    }

    @Test
    fun startMobileKeyServiceHandsTheCredentialToTheClosestReaderAndToAnNfcReader() {
        // R1 (rssi -58) is stronger than R2 (rssi -84), so R1 is the closest reader; only R1 asks
        // for a keyset.
        start(devices = JSONArray()
            .put(JSONObject().put("type", "mobilekey-ble-reader").put("id", "R1").put("address", "C0:FF:EE:00:00:01").put("uid", "5a000001").put("rssi", -58).put("needsKeyset", true))
            .put(JSONObject().put("type", "mobilekey-ble-reader").put("id", "R2").put("address", "C0:FF:EE:00:00:02").put("uid", "5a000002").put("rssi", -84))
            .put(JSONObject().put("type", "mobilekey-nfc-reader").put("id", "N1")))
        register()
        host.call("startMobileKeyService", pin)

        // The phone's NFC routes the reader's AID to MobileKeyNfcService.
        assertEquals(ComponentName(host.application, MobileKeyNfcService::class.java), PhoneNfc.serviceFor(MobileKeyNfcReader.AID))
        // The running BLE service is looked up by class name, and its foreground notification is
        // checked through Robolectric's shadow.
        val service = host.services.getValue(StratisMobileKeyBleService::class.java.name).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Mobile Key", notification.extras.getString("android.title"))
        assertEquals("Mobile Key is active", notification.extras.getString("android.text"))
        assertEquals(R.drawable.communityconnect_notification, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        // The system restarts the sticky service after killing it, with no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))

        // Both readers' uids are reported, uppercased and in address order.
        assertEquals("{\"rIdentifiers\":\"[5A000001, 5A000002]\"}", host.awaitEvent("ReadersDiscovery.Nearby"))
        val closest = devices.getValue("R1") as MobileKeyBleReader
        // R1 refuses the access payload until it holds the keyset, which the phone then sends first.
        until { closest.check.accepted.size == 2 }
        // The keyset, carrying the issued deviceId, must be accepted before the access payload
        // carrying the card.
        assertEquals(listOf("keyset " + issued().getString("deviceId"), "access " + card()), closest.check.accepted)
        // The farther reader R2 gets nothing.
        assertTrue((devices.getValue("R2") as MobileKeyBleReader).check.accepted.isEmpty())

        val nfc = devices.getValue("N1") as MobileKeyNfcReader
        // The tap's result is checked straight after the call, with no polling.
        nfc.tap()
        assertEquals("access " + card(), nfc.check.accepted.last())
        assertEquals("9000", nfc.answers.last())
    }

    @Test
    fun stopMobileKeyServiceSilencesNfcAndStopsTheBleService() {
        start(devices = JSONArray().put(JSONObject().put("type", "mobilekey-nfc-reader").put("id", "N1")))
        register()
        host.call("startMobileKeyService", pin)
        assertTrue(StratisMobileKeyBleService.isRunning)

        host.call("stopMobileKeyService")

        val nfc = devices.getValue("N1") as MobileKeyNfcReader
        nfc.tap()
        // After the stop, the tap gets a single empty answer and no access payload is handed over.
        assertEquals(listOf(""), nfc.answers)
        assertFalse(StratisMobileKeyBleService.isRunning)
        assertFalse(host.services.containsKey(StratisMobileKeyBleService::class.java.name))
        // No BLE scan may be left running once the service has stopped.
        val scanner = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
    }

    @Test
    fun closingTheAppStopsTheBleService() {
        start()
        register()
        host.call("startMobileKeyService", pin)
        val scanner = (host.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
        assertFalse(shadowOf(scanner).activeScans.isEmpty())

        // Destroying the host alone, with no stopMobileKeyService, must end the service and its
        // scanning.
        host.destroyHost()

        assertFalse(StratisMobileKeyBleService.isRunning)
        assertFalse(host.services.containsKey(StratisMobileKeyBleService::class.java.name))
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
    }

    @Test
    fun aClearedCredentialIsNotSentToTheNextReader() {
        // R1 has an address of its own, which no earlier test's anti-passback holds back.
        start(devices = JSONArray().put(JSONObject().put("type", "mobilekey-ble-reader").put("id", "R1").put("address", "C0:FF:EE:00:00:03").put("uid", "5a000001").put("rssi", -58)))
        register()
        host.call("startMobileKeyService", pin)
        val reader = devices.getValue("R1") as MobileKeyBleReader
        // The reader has accepted the credential once before it is cleared.
        until { reader.check.accepted.size == 1 }

        host.call("clearMobileKeyCredential")
        val after = host.events.size
        // The reader is connected again once its anti-passback time is over.
        assertEquals("{\"debugMessage\":\"Credential Authentication Error\"}", host.awaitEvent("MobileKeyActivation.Error", after))
        // The cleared credential reaches the reader no more, while the BLE service keeps running.
        assertEquals(1, reader.check.accepted.size)
        assertTrue(StratisMobileKeyBleService.isRunning)
    }

    @Test
    fun clearMobileKeyCredentialMakesTheNextRegistrationStartOver() {
        start()
        register()
        // With the credential stored, registering again asks no server.
        host.call("registerMobileKey", pin)
        // Gives any request that registration might make time to reach the cloud; served must
        // still hold only the first three.
        host.waitFor(300)
        assertEquals(3, served.size)

        host.call("clearMobileKeyCredential")
        // Clearing deletes the secure store holding the credential.
        assertFalse(SecureStore.exists(host.application))

        // Emptied so that first() is the first request of the new registration.
        served.clear()
        register()
        assertEquals("/device/register 200", served.first())
        // Each registration after a clear adds a device on the cloud, so the second one makes two.
        assertEquals(2, cloud.mobileKeyDevices.size)
    }
}
