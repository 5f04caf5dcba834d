// Stand-in for the phone's NFC service (host card emulation), which Robolectric lacks: the phone gets the
// NFC and HCE features, its NFC adapter is on, and CardEmulation talks to a routing table kept here: a
// service declared for HCE (BIND_NFC_SERVICE) registers AIDs, and a reader's SELECT of an AID reaches the
// one service that registered it.
package world

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import android.nfc.INfcCardEmulation
import android.nfc.NfcAdapter
import android.nfc.cardemulation.AidGroup
import android.nfc.cardemulation.CardEmulation
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

object PhoneNfc {
    /** AIDs registered per service and category. */
    private val routes = mutableMapOf<ComponentName, MutableMap<String, List<String>>>()

    /** Gives the phone NFC with card emulation, and routes AIDs through [routes]. */
    fun install(application: Application) {
        routes.clear()
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        val adapter = NfcAdapter.getDefaultAdapter(application)
        shadowOf(adapter).setEnabled(true)
        CardEmulation.getInstance(adapter)
        val service = Proxy.newProxyInstance(INfcCardEmulation::class.java.classLoader, arrayOf(INfcCardEmulation::class.java)) { _, method, args ->
            synchronized(routes) {
                when (method.name) {
                    "registerAidGroupForService" -> register(application, args[1] as ComponentName, args[2] as AidGroup)
                    "removeAidGroupForService" -> routes[args[1] as ComponentName]?.remove(args[2] as String) != null
                    "isDefaultServiceForAid" -> serviceFor(args[2] as String) == args[1]
                    else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                }
            }
        }
        CardEmulation::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, service)
    }

    private fun register(application: Application, component: ComponentName, group: AidGroup): Boolean {
        val info = try {
            application.packageManager.getServiceInfo(component, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        if (info.permission != Manifest.permission.BIND_NFC_SERVICE) return false
        routes.getOrPut(component) { mutableMapOf() }[group.category] = group.aids.map { it.uppercase() }
        return true
    }

    /** The service a SELECT of [aid] reaches: the only one that registered it, else none. */
    fun serviceFor(aid: String): ComponentName? = synchronized(routes) {
        routes.filterValues { groups -> groups.values.any { aid.uppercase() in it } }.keys.singleOrNull()
    }
}
