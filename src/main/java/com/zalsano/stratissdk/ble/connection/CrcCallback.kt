/*
 * Forwards a command's completion to the EngageConnection's handleCrcCallback; byte and JSON
 * results are ignored, and errors are only printed to standard output.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

internal class CrcCallback(private val connection: EngageConnection) : BLECallback {
    override fun result(b: ByteArray) {
    }

    override fun result(r: JSONObject) {
    }

    override fun done(d: JSONObject) {
        connection.handleCrcCallback()
    }

    override fun error(e: JSONObject) {
        print("$e")
    }
}
