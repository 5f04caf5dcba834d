// The example: plays React Native over the module. It loads StratisSDKBridgePackage, creates the module
// through it, and runs a JSON script of @ReactMethod calls and waits against a world (the cloud's data and
// the devices in range), printing every emitted event as `EVENT <name> <payload as JSON>`, and what the
// phone and the cloud show (`ACTIVITY`, `NOTIFICATION`, `SERVICE`, `SERVER` lines). Script steps: {"call": method,
// "args": [...]}, {"wait": ms} (real time passes), {"advance": ms} (the phone's clock jumps ahead),
// {"device": id, "do": action} (a device in the world acts), and {"host": "destroy"} (the app closes: React
// Native destroys the host).
// Run: mvn -q test -Dtest=ExampleRunner -Dexample.script=example/script.json -Dexample.world=example/world.json
package example

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.AndroidKeyStoreProvider
import world.Cloud
import world.Devices
import world.WorldDevice
import world.ReactHost

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        val script = JSONArray(File(System.getProperty("example.script")).readText())
        val world = JSONObject(File(System.getProperty("example.world")).readText())
        AndroidKeyStoreProvider.install()
        val cloud = Cloud(world.getJSONObject("cloud")) { path, status -> println("SERVER $path $status") }.start()
        var devices = emptyMap<String, WorldDevice>()
        try {
            val host = ReactHost(::println)
            host.setUpPhone(world.optJSONObject("phone") ?: JSONObject())
            devices = Devices.start(world, host, cloud)
            for (i in 0 until script.length()) {
                val step = script.getJSONObject(i)
                if (step.has("wait")) {
                    host.waitFor(step.getLong("wait"))
                    continue
                }
                if (step.has("advance")) {
                    host.advance(step.getLong("advance"))
                    continue
                }
                if (step.has("host")) {
                    println("HOST ${step.getString("host")}")
                    if (step.getString("host") == "destroy") host.destroyHost()
                    continue
                }
                if (step.has("device")) {
                    println("DEVICE ${step.getString("device")} ${step.getString("do")}")
                    devices.getValue(step.getString("device")).act(step)
                    host.settle()
                    continue
                }
                val args = step.optJSONArray("args") ?: JSONArray()
                println("CALL ${step.getString("call")} $args")
                try {
                    host.call(step.getString("call"), *Array(args.length()) { args.get(it) })
                } catch (e: java.lang.reflect.InvocationTargetException) {
                    println("THROWN ${e.targetException}")
                }
            }
        } finally {
            devices.values.forEach { it.close() }
            cloud.stop()
        }
    }
}
