package com.zalsano.stratissdk.service

import com.zalsano.stratissdk.network.service.ServiceProvider
import com.zalsano.stratissdk.service.discovery.DeviceDiscoveryService
import java.io.File
import org.altbeacon.beacon.BeaconManager
import org.json.JSONArray
import org.json.JSONObject
import world.AndroidKeyStoreProvider
import world.Cloud
import world.Devices
import world.ReactHost
import world.WorldDevice

/** The BLE example's world (example/ble-world.json), changed by [change], with its cloud, phone and devices up. */
class BleWorld(change: JSONObject.() -> Unit = {}) : AutoCloseable {
    val world = JSONObject(File("example/ble-world.json").readText()).apply(change)
    val cloud = Cloud(world.getJSONObject("cloud")).start()
    val host = ReactHost()
    val devices: Map<String, WorldDevice>

    init {
        // Each test is a fresh app process, but Robolectric keeps the statics of the app's own classes
        // and libraries between tests: drop the beacon manager that holds an earlier test's Application.
        BeaconManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreProvider.install()
        host.setUpPhone(world.getJSONObject("phone"))
        devices = Devices.start(world, host, cloud)
    }

    /** initSDK and fetchAccessibleDevices, as the app does first. */
    fun signIn(chirp: Boolean = false): ReactHost {
        host.call("initSDK", JSONObject().put("serverEnvironment", "DEV").put("accessToken", "ble-access-token").put("propertyID", "P-200")
            .put("remoteLoggingEnabled", false).put("loggingMetadata", JSONObject()).put("propertyIntegrations", JSONObject().put("chirp", chirp)))
        // Likewise the discovery service cached on first use, built anew on this test's SDK.
        val cached = ServiceProvider::class.java.getDeclaredField("deviceDiscoveryService\$delegate").apply { isAccessible = true }.get(null)
        cached.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(cached, DeviceDiscoveryService(ServiceProvider.shared.bleDeviceDiscoveryService!!))
        host.call("fetchAccessibleDevices")
        checkNotNull(host.awaitEvent("FetchAccessibleDevices.Success"))
        return host
    }

    /** The locks (id -> payload) in the events named [name] from the [after]th on. */
    fun reported(name: String, after: Int = 0): Map<String, JSONObject> = host.events.drop(after).filter { it.first == name }
        .flatMap { JSONArray(it.second).let { locks -> (0 until locks.length()).map { locks.getJSONObject(it) } } }.associateBy { it.getString("id") }

    /** Waits until the events named [name] from the [after]th on report lock [id]. */
    fun awaitLock(name: String, id: String, after: Int = 0, millis: Long = 10_000): JSONObject? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            reported(name, after)[id]?.let { return it }
            host.waitFor(50)
        }
        return null
    }

    override fun close() {
        devices.values.forEach { it.close() }
        cloud.stop()
    }
}
