/*
 * Sends a batch of log items to the logging server as one JSON POST over HTTPS. publishLogItems
 * stores the set in a field, then on the IO dispatcher builds the connection and passes it to the
 * response handler. buildBody reads that field, so it must be assigned before buildRequest runs.
 */
package com.zalsano.stratissdk.network.service

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.zalsano.stratissdk.constants.LoggingURL
import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.error.NetworkErrorRequestFailed
import com.zalsano.stratissdk.logger.LogItem
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.encoding.LogItemEncoder
import java.io.OutputStreamWriter
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A service for making network requests when publishing log items to the logging server
 */
class LogService(
    internal var serverEnvironment: ServerEnvironment
) {
    private val responseHandler = ResponseHandler()
    /**
     * Holds the set from the latest publish; it stays empty until the first call.
     */
    private var logItems = emptySet<LogItem>()
    private val encoder =
        LogItemEncoder()

    /**
     * Publishes the log items set
     */
    suspend fun publishLogItems(logItems: Set<LogItem>) {
        this.logItems = logItems
        // Moves the blocking connection and write off the caller's thread.
        withContext(Dispatchers.IO) {
            responseHandler.handleResponse(buildRequest())
        }
    }

    private fun buildRequest(): HttpsURLConnection {
        val url =
            URL(LoggingURL().getURLForServerEnvironment(this.serverEnvironment))

        try {
            // The cast needs an https URL for the given environment. Firebase Performance
            // Monitoring wraps the connection to time the request.
            val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection

            connection.requestMethod = "POST"
            connection.doOutput = true

            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")

            // The body is written and flushed before returning, so the handler only reads the
            // response.
            val outputStreamWriter = OutputStreamWriter(connection.outputStream)
            outputStreamWriter.write(buildBody())
            outputStreamWriter.flush()

            return connection

        } catch (e: UnknownHostException) {
            // Only an unknown host is turned into the SDK's request-failed error, with a missing
            // message becoming "".
            throw NetworkErrorRequestFailed(e.localizedMessage ?: "")
        }
    }

    /**
     * Items are ordered by createdAt before encoding, so items created at 5 and 3 are sent under
     * "events" as [3, 5].
     */
    private fun buildBody(): String =
        JSONObject(mapOf("events" to logItems.sortedBy { it.createdAt }.map { encoder.encodeLogItem(it, serverEnvironment) })).toString()
}
