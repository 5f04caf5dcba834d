/*
 * Passes raw bytes from a BLE command to the EngageConnection's handleReceiveRxAckNakSuccess; JSON
 * results and completions are ignored, and errors are only printed to standard output.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

internal class ReceiveRxAckNakCb(private val connection: EngageConnection) : BLECallback {

    override fun result(r: JSONObject) {
    }

    override fun done(d: JSONObject) {
    }

    override fun result(b: ByteArray) {
        connection.handleReceiveRxAckNakSuccess(b)
    }

    override fun error(e: JSONObject) {
        print("error json rxacknak: $e")
    }
}
