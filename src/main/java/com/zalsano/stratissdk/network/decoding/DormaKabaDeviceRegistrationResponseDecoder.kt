package com.zalsano.stratissdk.network.decoding

import com.zalsano.stratissdk.error.NetworkErrorParseFailed

import org.json.JSONObject

/**
 * The Dorma Kaba device registration response decoder.
 *
 */
internal class DormaKabaDeviceRegistrationResponseDecoder {

    /**
     * Decodes a string response and reads its registration token.
     *
     * @param responseString string of JSON
     * @return the token from the response
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeResponse(responseString: String): String {
        // Any exception, not only a JSON one, is wrapped so callers see a single
        // NetworkErrorParseFailed type.
        val responseObject: JSONObject
        try {
            responseObject = JSONObject(responseString)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${e.localizedMessage}")
        }

        val token: String
        try {
            token = responseObject.getString("token")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: token invalid from response object.\n ${e.localizedMessage}")
        }
        // The token is returned exactly as received, with no decoding or trimming.
        return token
    }

    /**
     * Checks that a string response is valid JSON.
     *
     * @param responseString string of JSON
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeEmptyResponse(responseString: String) {
        try {
            // The result is discarded: this only checks that the body is a JSON object, such as
            // {}, and no key is required.
            JSONObject(responseString)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: token invalid from response object.\n ${e.localizedMessage}")
        }
    }
}
