/*
 * Passes byte results to EngageConnection.handleReceiveTxDataSuccess; errors are only printed, and
 * the JSON result and done callbacks do nothing.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

internal class ReceiveTxDataCb(private val connection: EngageConnection) : BLECallback {
	override fun result(b: ByteArray) {
		connection.handleReceiveTxDataSuccess(b)
	}
	override fun error(e: JSONObject) {
		print("error json txdata: $e")
	}
	override fun done(d: JSONObject) {
	}
	override fun result(r: JSONObject) {
	}
}
