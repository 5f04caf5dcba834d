/*
 * Builds an UnlockCommand from a JSON reply whose "command" object carries a sequence number, a
 * "svrCmds" array and a "prefetch" flag. The keys are read in order, and a failure on any required
 * key is rethrown as NetworkErrorParseFailed naming that key. The array is then copied into a
 * String array, keeping its order.
 */
package com.zalsano.stratissdk.network.decoding

import com.zalsano.stratissdk.error.NetworkErrorParseFailed
import com.zalsano.stratissdk.model.UnlockCommand

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Engage unlock command response decoder.
 *
 */
internal class EngageUnlockCommandDecoder {

    /**
     * Decodes a string response into an engage unlock command.
     *
     * @param response string of JSON
     * @return parsed engage unlock command
     */
    @Throws(NetworkErrorParseFailed::class)
    internal fun decodeResponse(response: String): UnlockCommand {
        val responseObject: JSONObject
        try {
            responseObject = JSONObject(response)
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${e.localizedMessage}")
        }

        val commandObject: JSONObject
        try {
            commandObject = responseObject.getJSONObject("command")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: command invalid from response object.\n ${e.localizedMessage}")
        }

        // optInt gives 0 when seqNum is absent or not numeric, so a missing sequence number does
        // not stop the decode.
        val seqNumber = commandObject.optInt("seqNum")

        val serverCommands: JSONArray
        try {
            serverCommands = commandObject.getJSONArray("svrCmds")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: svrCmds invalid from response object.\n ${e.localizedMessage}")
        }

        val prefetch: Boolean
        try {
            prefetch = commandObject.getBoolean("prefetch")
        } catch (e: Exception) {
            throw NetworkErrorParseFailed("Key: prefetch invalid from response object.\n ${e.localizedMessage}")
        }

        // Each entry starts as an empty string and is overwritten in index order. For example,
        // ["a","b"] becomes {"a","b"}, and an empty svrCmds array gives a zero-length array.
        val serverCommandsArray = Array(serverCommands.length()) { "" }
        for (i in 0 until serverCommands.length()) {
            serverCommandsArray[i] = serverCommands.getString(i)
        }

        return UnlockCommand(seqNumber, prefetch, serverCommandsArray)
    }
}
