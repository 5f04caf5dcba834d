// Stand-in for the cloud: one HTTPS server for the Stratis API (BucloudURI + BucloudEndpointURI), the
// WaveLynx credential server (WaveLynxBaseUrl) and the SDK log endpoint (LoggingURL). The code's host
// names reach it through the JVM's hosts file (-Djdk.net.hosts.file) and its certificate, made by
// keytool at build time, is trusted by the JVM: the URLs in the code stay as they are.
// It serves from the world file's "cloud" object and keeps what the requests change in memory.
package world

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Cloud(private val world: JSONObject, private val onRequest: (path: String, status: Int) -> Unit = { _, _ -> }) {
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("cloud.keystore")).inputStream().use { load(it, PASSWORD) }
    }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("cloud.address")), 443), 0)
    private val random = SecureRandom()

    var accessToken: String = world.getString("accessToken")
    val properties: JSONObject = world.getJSONObject("properties")

    /** What the requests did, for whoever watches the cloud. */
    val unlockResults = mutableListOf<JSONObject>()
    val openedAccessPoints = mutableListOf<String>()
    /** Brivo access points whose unlock the server refuses (access denied). */
    val deniedAccessPoints = mutableSetOf<String>()
    val openedChirpLocks = mutableListOf<String>()
    val dormaKabaRegistrations = mutableMapOf<String, MutableSet<String>>()
    /** Whoever plays the LEGIC backend hears of each DormaKaba step: (path, property ID, registration token). */
    var dormaKabaBackend: (path: String, propertyID: String, token: String) -> Unit = { _, _, _ -> }
    val mobileKeyDevices = mutableMapOf<String, String>()
    val issuedCredentials = mutableMapOf<String, JSONObject>()
    val provisionedIdentifiers = mutableSetOf<String>()
    val loggedEvents = mutableListOf<JSONObject>()
    private var sequenceNumber = 0

    /** The WaveLynx server's key: its certificate goes to the phone, the private key stays here. */
    val wavelynxPrivateKey = keyStore.getKey("wavelynx", PASSWORD) as PrivateKey
    private val wavelynxCertificate = keyStore.getCertificate("wavelynx")

    fun start(): Cloud {
        val sslContext = SSLContext.getInstance("TLS")
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply {
                load(null)
                setKeyEntry("cloud", keyStore.getKey("cloud", PASSWORD), PASSWORD, keyStore.getCertificateChain("cloud"))
            }, PASSWORD)
        }.keyManagers
        sslContext.init(keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val (status, answer) = synchronized(this) {
            when {
                host.startsWith("log.") -> logEvents(body)
                host.startsWith("nyx.") -> wavelynx(path, body)
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken" -> 401 to JSONObject().put("error", "Unauthorized")
                else -> stratis(path, body)
            }
        }
        onRequest(path, status)
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun ok(answer: JSONObject = JSONObject()) = 200 to answer.put("status", 0)

    private fun refused(message: String) = 200 to JSONObject().put("status", 1).put("status_msg", message).put("error", message)

    private fun locksOf(property: JSONObject) = property.getJSONArray("locks").let { locks -> (0 until locks.length()).map { locks.getJSONObject(it) } }

    private fun stratis(path: String, body: JSONObject): Pair<Int, JSONObject> {
        // A Chirp lock's unlock link names the lock by itself, with an empty body.
        properties.keys().asSequence().flatMap { locksOf(properties.getJSONObject(it)) }
            .firstOrNull { it.optJSONObject("links")?.optString("unlock") == path }
            ?.let { if (!it.optBoolean("is_available")) return refused("Lock is not available"); openedChirpLocks.add(it.getString("id")); return ok() }
        val property = properties.optJSONObject(body.optString("property_id")) ?: return refused("Unknown property")
        val lock = locksOf(property).firstOrNull { it.getString("id") == body.optString("lock_id", body.optString("lockId")) }
        return when (path) {
            "/access2/lock/getuserlocks" -> ok(JSONObject(property.toString()).apply { remove("engage_site_key") })
            "/access2/lock/token" -> {
                val tokenPlain = hex(body.getString("device_id")) + hex(body.getString("temp_key"))
                ok(JSONObject().put("token", Base64.getEncoder().encodeToString(siteCipher(property, Cipher.ENCRYPT_MODE).doFinal(tokenPlain))))
            }
            "/access2/lock/unlock" -> {
                lock ?: return refused("Unknown lock")
                val command = (if (body.optBoolean("reset")) "RESET:" else "UNLOCK:") + lock.getJSONObject("meta").optString("serial_number") + ":" + ++sequenceNumber
                val serverCommand = siteCipher(property, Cipher.ENCRYPT_MODE).doFinal(command.toByteArray().copyOf(32))
                ok(JSONObject().put("command", JSONObject().put("seqNum", sequenceNumber).put("prefetch", false)
                    .put("svrCmds", JSONArray().put(JSONObject.quote(serverCommand.toHex())))))
            }
            "/access2/lock/unlock/result" -> { unlockResults.add(body); ok() }
            "/partners/brivo/unlock" -> {
                val accessPoint = body.optString("brivo_access_point_id")
                if (locksOf(property).none { it.getJSONObject("meta").optString("access_point_id") == accessPoint }) return 404 to JSONObject().put("error", "Unknown access point")
                if (accessPoint in deniedAccessPoints) return refused("Access denied")
                openedAccessPoints.add(accessPoint); ok()
            }
            "/dormakaba/register", "/dormakaba/register_device" -> {
                dormaKabaRegistrations.getOrPut(body.getString("property_id")) { mutableSetOf() }.add(body.getString("device_uuid"))
                dormaKabaBackend(path, body.getString("property_id"), "dk-" + body.getString("device_uuid"))
                ok(JSONObject().put("token", "dk-" + body.getString("device_uuid")))
            }
            "/dormakaba/delete", "/dormakaba/create_mobile_key" ->
                if (dormaKabaRegistrations[body.getString("property_id")]?.contains(body.getString("device_uuid")) != true) refused("Device is not registered")
                else {
                    if (path == "/dormakaba/delete") dormaKabaRegistrations.getValue(body.getString("property_id")).remove(body.getString("device_uuid"))
                    dormaKabaBackend(path, body.getString("property_id"), "dk-" + body.getString("device_uuid"))
                    ok()
                }
            "/chirp/access/credential/wavelynx/create" ->
                if (provisionedIdentifiers.add(body.getString("hex_identifier"))) ok()
                else refused("User has a existing mobile credential with the same hex identifier")
            else -> 404 to JSONObject().put("error", "Not Found")
        }
    }

    private fun wavelynx(path: String, body: JSONObject): Pair<Int, JSONObject> = when (path) {
        "/device/register" -> {
            val name = "credential-" + (mobileKeyDevices.size + 1)
            mobileKeyDevices[name] = body.getString("hash")
            val pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(wavelynxCertificate.encoded) + "\n-----END CERTIFICATE-----\n"
            200 to JSONObject().put("serverPubKey", Base64.getEncoder().encodeToString(pem.toByteArray()))
                .put("serverPubKeyHash", java.security.MessageDigest.getInstance("SHA-256").digest(wavelynxCertificate.publicKey.encoded).toHex())
                .put("name", name)
        }
        "/device/refresh" ->
            if (mobileKeyDevices[body.optString("name")] != body.optString("hash")) 404 to JSONObject().put("error", "Unknown device")
            else 200 to issuedCredentials.getOrPut(body.getString("name")) {
                val cardNumber = 100000 + random.nextInt(900000)
                fun payload(meta: String) = JSONObject().put("kmd", randomHex(16)).put("cp", randomHex(32)).put("meta", JSONArray().put(meta))
                JSONObject().put("deviceId", randomHex(8)).put("payloads", JSONObject()
                    .put("access", payload("card:$cardNumber"))
                    .put("keyset", payload("meta:" + randomHex(8))))
            }
        else -> 404 to JSONObject().put("error", "Not Found")
    }

    private fun logEvents(body: JSONObject): Pair<Int, JSONObject> {
        val events = body.getJSONArray("events")
        for (i in 0 until events.length()) loggedEvents.add(events.getJSONObject(i))
        return 200 to JSONObject()
    }

    private fun siteCipher(property: JSONObject, mode: Int) = Cipher.getInstance("AES/CBC/NoPadding").apply {
        init(mode, SecretKeySpec(hex(property.getString("engage_site_key")), "AES"), IvParameterSpec(ByteArray(16)))
    }

    private fun randomHex(size: Int) = ByteArray(size).also { random.nextBytes(it) }.toHex()

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    }
}
