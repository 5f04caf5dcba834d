/*
 * Discards every byte result, JSON result, completion and error, so nothing reacts to the command
 * it is attached to.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

class LengthWriteCallback : BLECallback {
    override fun result(r: JSONObject) {
    }

    override fun done(d: JSONObject) {
    }

    override fun error(e: JSONObject) {
    }

    override fun result(b: ByteArray) {
    }
}
