/*
 * Triggers an online unlock of a Chirp lock by posting an empty body, on the IO dispatcher, to the
 * ChirpUnlock endpoint built from the given string, then decoding the reply. unlockChirpLock
 * returns normally only on success; a failed status or a decode error is thrown.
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

class ChirpOnlineUnlockService {
    private val responseHandler = ResponseHandler()

    internal suspend fun unlockChirpLock(endpoint: String) {
        withContext(Dispatchers.IO) {
            try {
                val httpURLConnection =
                    ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                        endpoint= BucloudEndpointURI.ChirpUnlock(endpoint),
                        httpBody = HashMap<String, Any>()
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
     * A failed status becomes NetworkErrorRequestFailed, with the server's message when present.
     * Other non-network exceptions become NetworkErrorUnknown.
     */
    private fun handleResponse(response: String) {
        try {
            val responsePacket = ResponseDecoder().decodeResponse(response)
            if (!responsePacket.isSuccess) {
                throw(NetworkErrorRequestFailed(responsePacket.statusMessage ?: "Non-zero response from server."))
            }
        }
        catch (e: NetworkError) {
            throw (e)
        }
        catch (e: Exception) {
            throw(NetworkErrorUnknown(e.localizedMessage ?: "Unknown Error"))
        }
    }
}
