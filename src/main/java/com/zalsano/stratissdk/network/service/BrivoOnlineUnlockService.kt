/*
 * Asks the server to unlock a Brivo access point by posting the shared property ID and the access
 * point ID, then checks the decoded reply. unlockAccessPointID returns normally only when the
 * reply reports success; otherwise it throws.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorRequestFailed
import com.zalsano.stratissdk.error.NetworkErrorUnknown
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.ResponseDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BrivoOnlineUnlockService {
    private val responseHandler = ResponseHandler()

    internal suspend fun unlockAccessPointID(accessPointID: String) {
        val params = HashMap<String, Any>()
        params["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        params["brivo_access_point_id"] = accessPointID

        // Building the request and reading the response run on the IO dispatcher. The suspend
        // function resumes once both finish.
        withContext(Dispatchers.IO) {
            try {
                val httpURLConnection =
                    ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                        endpoint=BucloudEndpointURI.BrivoUnlock(),
                        httpBody = params
                    )
                val responseString = responseHandler.handleResponse(httpURLConnection)
                handleResponse(responseString)
            }
            catch (e: NetworkError) {
                throw(e)
            }
        }
    }

    /**
     * A decode failure or an unsuccessful status throws here. Errors that are not a NetworkError are
     * wrapped in NetworkErrorUnknown.
     */
    private fun handleResponse(response: String) {
        try {
            val responsePacket = ResponseDecoder().decodeResponse(response)
            if (!responsePacket.isSuccess) {
                throw(NetworkErrorRequestFailed(responsePacket.statusMessage ?: "Non-zero response from server."))
            }
        }
        catch (e: NetworkError) {
            // This catch comes before the Exception one, so network errors keep their own type
            // instead of being wrapped.
            throw (e)
        }
        catch (e: Exception) {
            throw(NetworkErrorUnknown(e.localizedMessage ?: "Unknown Error"))
        }
    }
}
