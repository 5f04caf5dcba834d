package com.zalsano.stratissdk.network

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.constants.constructURLForServerEnvironment
import com.zalsano.stratissdk.error.NetworkErrorRequestFailed
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.StratisSDKEvent
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * This class is used to generate Https requests
 *
 * @property serverEnvironment ServerEnvironment is an enum that selects the server environment the requests go to
 * @property accessToken String is the user [accessToken] sent as the bearer authorization of endpoint requests
 * @property propertyID String is the identifier of the property the requests are made for
 */
internal class RequestBuilder(
    var serverEnvironment: ServerEnvironment,
    var accessToken: String,
    var propertyID: String
) : Parcelable {

    /**
     * Build and return a POST request to the provided `endpoint` of the current server environment.
     *
     * @param endpoint BucloudEndpointURI
     * @param httpBody Map<String, Any?>
     * @return HttpsURLConnection
     *
     */
    internal fun buildPostRequestForEndpoint(endpoint: BucloudEndpointURI, httpBody: Map<String, Any?>): HttpsURLConnection {
        try {

            val url = constructURLForServerEnvironment(serverEnvironment, endpoint)
            // The cast needs an https URL. A plain http connection fails with a
            // ClassCastException, which the IOException handler below does not wrap.
            val urlConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection
            urlConnection.requestMethod = "POST"
            // Without doOutput, asking for the output stream below throws instead of letting the
            // body be written.
            urlConnection.doOutput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            // A fresh ID for each request is logged below, so this request can be matched to its
            // log entry.
            val requestID = UUID.randomUUID().toString()
            urlConnection.setRequestProperty("X-Client-Request-ID", requestID)
            Logger.info(StratisSDKEvent.PreparingNetworkRequest.value, urlConnection, "Preparing request with X-Client-Request-ID: " + requestID)

            // Getting the output stream connects, so every header must be set before this point.
            // The writer is flushed but left open, and the caller reads the response from the
            // returned connection.
            val streamWriter = OutputStreamWriter(urlConnection.outputStream)
            streamWriter.write(JSONObject(httpBody).toString())
            streamWriter.flush()

            return urlConnection
        } catch (ioe: IOException) {
            // A null message becomes an empty string.
            throw NetworkErrorRequestFailed(ioe.localizedMessage ?: "")
        }
    }

    /**
     * Build and return a POST request to provided `url`.
     *
     * @param url String
     * @param httpBody Map<String, String>
     * @return HttpsURLConnection
     *
     */
    internal fun buildSimplePostRequest(url: String, httpBody: Map<String, String>): HttpsURLConnection {
        try {
            // A malformed url raises MalformedURLException, which is an IOException, so it is
            // wrapped like other failures. No Authorization header is sent here.
            val urlConnection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpsURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.doOutput = true
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            val streamWriter = OutputStreamWriter(urlConnection.outputStream)
            streamWriter.write(JSONObject(httpBody).toString())
            streamWriter.flush()

            return urlConnection
        } catch (ioe: IOException) {
            throw NetworkErrorRequestFailed(ioe.localizedMessage ?: "")
        }
    }

    companion object CREATOR : Parcelable.Creator<RequestBuilder> {
        override fun createFromParcel(parcel: Parcel): RequestBuilder {
            // Reads must follow the order used in writeToParcel. A missing string fails the !!
            // assertion.
            return RequestBuilder(
                ServerEnvironment.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<RequestBuilder?> {
            return arrayOfNulls(size)
        }
    }
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order here must match createFromParcel.
        parcel.writeString(serverEnvironment.name)
        parcel.writeString(accessToken)
        parcel.writeString(propertyID)
    }
}
