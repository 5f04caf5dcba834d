// Stand-in for the LEGIC backend (as DormaKaba's service behind the Stratis cloud drives it): it learns
// each registration token the cloud issues, deploys a neon file for each DormaKaba unit of the property
// (named after the lock, its room) when the cloud has a mobile key created for the device, and forgets
// the token when the cloud drops the registration. The LEGIC stand-in's manager takes what it deploys
// when it synchronizes with the backend.
package world

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.types.LegicNeonFile

class LegicBackend(private val cloud: Cloud) : WorldDevice {
    private val deployedFiles = LegicMobileSdkManager.deployedFiles

    init {
        deployedFiles.clear()
        cloud.dormaKabaBackend = { path, propertyID, token ->
            when (path) {
                "/dormakaba/register", "/dormakaba/register_device" -> deployedFiles.putIfAbsent(token, emptyList())
                "/dormakaba/create_mobile_key" -> deployedFiles[token] = dormaKabaUnits(propertyID).map { LegicNeonFile(it) }
                "/dormakaba/delete" -> deployedFiles.remove(token)
            }
        }
    }

    private fun dormaKabaUnits(propertyID: String): List<String> {
        val locks = cloud.properties.getJSONObject(propertyID).getJSONArray("locks")
        return (0 until locks.length()).map { locks.getJSONObject(it) }
            .filter { it.optString("unlock_technology") == "DormaKaba (BLE)" }
            .map { it.getString("name") }
    }

    override fun close() {
        cloud.dormaKabaBackend = { _, _, _ -> }
        deployedFiles.clear()
    }
}
