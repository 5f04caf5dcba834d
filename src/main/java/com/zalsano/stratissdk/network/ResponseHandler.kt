/*
 * Turns a completed HttpURLConnection into its body text or a thrown NetworkError. handleResponse
 * reads the status code first; a 200 is read through handleSuccessfulResponse, and any other
 * status is logged with a message from constructDebugMessaging and then thrown as the matching
 * error type. Any IOException while reading is rethrown as NetworkErrorRequestFailed.
 */
package com.zalsano.stratissdk.network

import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorForbidden
import com.zalsano.stratissdk.error.NetworkErrorNotFound
import com.zalsano.stratissdk.error.NetworkErrorRequestFailed
import com.zalsano.stratissdk.error.NetworkErrorServerError
import com.zalsano.stratissdk.error.NetworkErrorUnauthorized
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.StratisSDKEvent
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 *  This class is used to handle HttpURLConnection responses.
 */
class ResponseHandler {

    /**
     * Returns the string response body from the `response` parameter passed to the
     * function `handleResponse`. If the response is successful, its response body will be returned.
     * Otherwise, a `NetworkError` matching the status code will be thrown.
     *
     * @param response HttpURLConnection
     * @return [String]
     */
    internal fun handleResponse(response: HttpURLConnection): String {
        val status: Int
        try {
            // Reading responseCode makes HttpURLConnection connect and read the status line if
            // that has not happened yet, so a network failure shows up here rather than in the
            // branches below.
            status = response.responseCode
        } catch (ioe: IOException) {
            throw NetworkErrorRequestFailed("IOException caught: ${ioe.localizedMessage}")
        }
        when (status) {
            // Only exactly 200 is handled as success; a 201 or 204 goes to the else branch and is
            // thrown as NetworkErrorServerError.
            200 -> {
                val inputStream = response.inputStream
                return this.handleSuccessfulResponse(inputStream)
            }
            401 -> {
                val error = NetworkErrorUnauthorized("Unuathorized: $status")
                Logger.error(StratisSDKEvent.NetworkRequestFailure.value, this, "unauthorized: ${constructDebugMessaging(error, response.url)}")
                throw error
            }
            403 -> {
                val error = NetworkErrorForbidden("Forbidden: $status")
                Logger.error(StratisSDKEvent.NetworkRequestFailure.value, this, "Forbidden: ${constructDebugMessaging(error, response.url)}")
                throw error
            }
            404 -> {
                val error = NetworkErrorNotFound("Not Found: $status")
                Logger.error(StratisSDKEvent.NetworkRequestFailure.value, this, "Not Found: ${constructDebugMessaging(error, response.url)}")
                throw error
            }
            in 500..600 -> {
                val error = NetworkErrorServerError("ServerError: $status")
                Logger.error(StratisSDKEvent.NetworkRequestFailure.value, this, "ServerError: ${constructDebugMessaging(error, response.url)}")
                throw error
            }
            else -> {
                // Every status not matched above, such as 400 or 302, is also reported as a server
                // error.
                val error = NetworkErrorServerError("ServerError: $status")
                Logger.error(StratisSDKEvent.NetworkRequestFailure.value, this, "ServerError: ${constructDebugMessaging(error, response.url)}")
                throw error
            }
        }
    }

    private fun handleSuccessfulResponse(inputStream: InputStream): String {
        BufferedReader(
            InputStreamReader(inputStream)
        ).use { reader ->
            try {
                var line: String?
                val outString = StringBuffer()
                line = reader.readLine()
                // Lines are appended with no separator, so a body of "a\nb" comes back as "ab".
                while (line != null) {
                    outString.append(line)
                    line = reader.readLine()
                }
                reader.close()
                return outString.toString()
            } catch (ioe: IOException) {
                reader.close()
                throw NetworkErrorRequestFailed("IOException caught: ${ioe.localizedMessage}")
            }
        }
    }

    private fun constructDebugMessaging(networkError: NetworkError?, url: URL): String {
        // A null networkError is printed as "null"; for a 404 the text is " Error: Not Found: 404
        // " followed by the URL.
        return " Error: " + networkError?.message + " " + url
    }
}
