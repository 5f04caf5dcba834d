/*
 * Turns a JSON reply into an EngageAuthToken. The reply is parsed, its "token" string is
 * Base64-decoded into raw bytes, and those bytes are paired with the device UID and temporary key,
 * which come from the caller's EngageAuthTokenParams rather than from the reply. A failure to
 * parse the reply or to read the token key is rethrown as NetworkErrorParseFailed.
 */
package com.zalsano.stratissdk.network.decoding

import android.util.Base64

import com.zalsano.stratissdk.error.NetworkErrorParseFailed
import com.zalsano.stratissdk.model.lock.EngageAuthToken
import com.zalsano.stratissdk.model.lock.EngageAuthTokenParams

import org.json.JSONObject

/**
 * The Engage authentication token response decoder.
 *
 */
internal class EngageAuthTokenDecoder {

    /**
     * Decodes a string response into an engage authentication token.
     *
     * @param response string of JSON
     * @return parsed engage authentication token
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeResponse(response: String, params: EngageAuthTokenParams): EngageAuthToken {
        val responseObject: JSONObject
        try {
            responseObject = JSONObject(response)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${e.localizedMessage}")
        }

        val tokenUnencoded: String
        try {
            // getString fails when the key is absent or JSON null, but a non-string value, such as
            // a number, is returned as its text form.
            tokenUnencoded = responseObject.getString("token")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: token invalid from response object.\n ${e.localizedMessage}")
        }

        val tokenBytes = Base64.decode(tokenUnencoded, Base64.DEFAULT)

        return EngageAuthToken(tokenBytes, params.deviceUID, params.tempKey)
    }
}
