/*
 * Hands raw bytes to the connection's current incoming transfer through receiveTxCrc and drops
 * them when no transfer is set; JSON callbacks are ignored and errors are printed.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

internal class ReceiveTxCRCCb(private val connection: EngageConnection) : BLECallback {

    override fun result(r: JSONObject) {
    }

    override fun done(d: JSONObject) {
    }

    override fun result(b: ByteArray) {
        connection.currentIncomingTransfer?.receiveTxCrc(b)
    }

    override fun error(e: JSONObject) {
        print("error json txcrc: $e")
    }
}
