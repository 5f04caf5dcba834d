package com.zalsano.stratissdk.network.decoding

import com.zalsano.stratissdk.error.NetworkErrorParseFailed

import org.json.JSONObject

/**
 * The mobile key response decoder.
 *
 */
internal class MobileKeyResponseDecoder {

    /**
     * Decodes a string response into a JSON object.
     *
     * @param responseString string of JSON
     * @return parsed JSON object
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeResponse(responseString: String): JSONObject {
        // The whole object is returned without checking any keys, so callers must read and
        // validate them.
        return try {
            JSONObject(responseString)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${e.localizedMessage}")
        }
    }
}
