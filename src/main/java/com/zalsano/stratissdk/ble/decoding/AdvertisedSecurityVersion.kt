package com.zalsano.stratissdk.ble.decoding

/**
 * Our lock generates different advertisement data depending on what security version the firmware supports
 */
internal enum class AdvertisedSecurityVersion(val value: Int) {
	/**
	 * Values match the first manufacturer data byte read by the decoder.
	 */
	Original(0x01),
	SequenceBytesSupported(0x02),
	RevisionThree(0x03),
}
