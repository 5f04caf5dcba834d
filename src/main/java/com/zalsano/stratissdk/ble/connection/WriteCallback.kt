/*
 * Implements BLECallback with every method empty, discarding all results, errors and completions.
 */
package com.zalsano.stratissdk.ble.connection

import org.json.JSONObject

class WriteCallback : BLECallback {
	override fun done(d: JSONObject) {
	}

	override fun error(e: JSONObject) {
	}

	override fun result(r: JSONObject) {
	}

	override fun result(b: ByteArray) {
	}
}
