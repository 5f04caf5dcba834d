/*
 * Receives a command's raw bytes, JSON result, completion or error; calling done() with no
 * argument forwards an empty JSON object.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

interface BLECallback {
    fun result(b: ByteArray)

    fun result(r: JSONObject)
    fun done(d: JSONObject)
    fun done() {
        done(JSONObject())
    }

    fun error(e: JSONObject)
}
