package com.zalsano.stratissdk.ble.connection

import com.zalsano.stratissdk.ble.transfer.IncomingEngageTransfer
import org.json.JSONObject

/**
 * Callback for the ack/nak sent for an incoming transfer; a result finishes the current chunk
 */
class SendTxAckNakCb(private val incomingTransfer: IncomingEngageTransfer) : BLECallback {
	/**
	 * The JSON result, not the byte-array one, advances the transfer; an error leaves the chunk
	 * unfinished.
	 */
	override fun result(r: JSONObject) {
		incomingTransfer.finishChunk()
	}
	override fun error(e: JSONObject) {
		print("Error: $e")
	}
	override fun done(d: JSONObject) {
	}
	override fun result(b: ByteArray) {
	}
}
