// Stand-in for the React Native host and its JavaScript side: it loads StratisSDKBridgePackage as an
// app does, creates the module through it, calls @ReactMethods by name, and records every event the
// module emits. It also plays the parts of Android that Robolectric leaves to the test: it lets time
// pass on the main looper while coroutines run, and creates/destroys the services the app starts/stops.
package world

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zalsano.mobile.stratissdkbridge.StratisSDKBridgePackage
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ReactHost(private val print: (String) -> Unit = {}) {
    val application: Application = RuntimeEnvironment.getApplication()

    /** Every emitted event: its name and its payload as JSON text. */
    val events = CopyOnWriteArrayList<Pair<String, String>>()

    val context = ReactApplicationContext(application, DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
        val payload = toJson(data)
        events.add(name to payload)
        print("EVENT $name $payload")
    })

    val module = (StratisSDKBridgePackage() as ReactPackage).createNativeModules(context)
        .single { it.getName() == "StratisSDKBridge" }

    val services = mutableMapOf<String, ServiceController<out Service>>()
    /** The actions of the activities the app started. */
    val activities = CopyOnWriteArrayList<String>()
    private val notificationsShown = mutableSetOf<Int>()

    /**
     * Sets the phone up as the world's "phone" object says: granted permissions (names after
     * android.permission.), whether Bluetooth and GPS are on, whether it has NFC ("nfc": true), and
     * whether it has a Settings app ("settings": true) that the Bluetooth and location settings open in.
     */
    fun setUpPhone(phone: JSONObject) {
        val permissions = phone.optJSONArray("permissions") ?: JSONArray()
        shadowOf(application).grantPermissions(*Array(permissions.length()) { "android.permission." + permissions.getString(it) })
        val bluetooth = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (phone.optBoolean("bluetooth", true)) bluetooth.enable() else bluetooth.disable()
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, phone.optBoolean("gps", true))
        if (phone.optBoolean("nfc")) PhoneNfc.install(application)
        if (phone.optBoolean("settings")) for (action in listOf(Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            shadowOf(application.packageManager).addResolveInfoForIntent(Intent(action),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } })
        }
    }

    /** Plays the app closing: React Native destroys the host, then the services it stops go. */
    fun destroyHost() {
        context.onHostDestroy()
        settle()
    }

    /** Calls the module's @ReactMethod [name]; JSON objects are handed over as ReadableMaps. */
    fun call(name: String, vararg args: Any?) {
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        method.invoke(module, *args.map { if (it is JSONObject) WritableNativeMap(toMap(it)) else it }.toTypedArray())
        settle()
    }

    /** Lets [millis] of real time pass, running the main looper and the app's services meanwhile. */
    fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            settle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        settle()
    }

    /** Moves the phone's clock [millis] ahead, running what falls due on the main looper. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** Waits (up to [millis]) until an event named [name] arrives after the first [after] events; returns its payload. */
    fun awaitEvent(name: String, after: Int = 0, millis: Long = 10_000): String? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            events.drop(after).firstOrNull { it.first == name }?.let { return it.second }
            waitFor(10)
        }
        return null
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApplication = shadowOf(application)
        while (true) {
            val intent = shadowApplication.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                print("SERVICE $name created")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApplication.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()?.let { print("SERVICE ${intent.component!!.className} destroyed") }
        }
        while (true) {
            val intent = shadowApplication.nextStartedActivity ?: break
            activities.add(intent.action)
            print("ACTIVITY ${intent.action}")
        }
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (id in shadowOf(notificationManager).activeNotifications.map { it.id } - notificationsShown) {
            notificationsShown.add(id)
            val notification = shadowOf(notificationManager).getNotification(id)
            print("NOTIFICATION ${notification.extras.getString(Notification.EXTRA_TITLE)} ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        fun toMap(json: JSONObject): MutableMap<String, Any?> =
            json.keys().asSequence().associateWith { key -> json.get(key).let { if (it is JSONObject) toMap(it) else if (it == JSONObject.NULL) null else it } }.toMutableMap()

        /** The payload as JavaScript would see it; like React Native, only maps, arrays and plain values pass. */
        fun toJson(data: Any?): String = when (data) {
            null -> "null"
            is ReadableMap -> JSONObject(data.toHashMap() as Map<*, *>).toString()
            is WritableArray -> JSONArray(data.toArrayList()).toString()
            is String -> JSONObject.quote(data)
            is Number, is Boolean -> data.toString()
            else -> throw IllegalArgumentException("Cannot convert argument of type ${data.javaClass}")
        }
    }
}
