package com.zalsano.stratissdk.network.decoding

import com.zalsano.stratissdk.error.NetworkErrorParseFailed
import com.zalsano.stratissdk.model.StratisResponse

import org.json.JSONObject

/**
 * The response decoder.
 *
 */
internal class ResponseDecoder {

    /**
     * Decodes a string response into a stratis response status.
     *
     * @param responseString string of JSON
     * @return parsed stratis response status
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeResponse(responseString: String): StratisResponse {
        val responseObject: JSONObject
        try {
            responseObject = JSONObject(responseString)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${e.localizedMessage}")
        }

        val status: Int
        try {
            // Status is required: a missing or non-integer value fails the whole decode, even when
            // a message is present.
            status = responseObject.getInt("status")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: status invalid from response object.\n ${e.localizedMessage}")
        }

        // Falls back to the error key when status_msg is missing or empty
        var message: String = responseObject.optString("status_msg")

        if (message.isEmpty()) {
            message = responseObject.optString("error")
        }

        // When neither status_msg nor error is present, the message is empty rather than null.
        return StratisResponse(status, message)
    }
}
