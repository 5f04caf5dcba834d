package com.zalsano.stratissdk.dormaKaba.vendor

/**
 * Reads the LC message a DormaKaba lock sends back after reading its neon file:
 * byte 0 is the result (0x00 access granted, 0x01 access denied), byte 1 the error code
 * (0x00 when there is none) and the remaining bytes the lock's identification as UTF-8 text.
 * A message that does not have this shape throws IllegalArgumentException.
 */
internal class BLEDataHandler(data: ByteArray) {

    val isAccessGranted: Boolean
    val errorCode: Int?
    val lockIdentificationInfo: String

    init {
        require(data.size >= 2) { "LC message too short: ${data.size} bytes" }
        isAccessGranted = when (data[0].toInt()) {
            0x00 -> true
            0x01 -> false
            else -> throw IllegalArgumentException("Unknown LC message result ${data[0]}")
        }
        errorCode = (data[1].toInt() and 0xFF).takeIf { it != 0 }
        lockIdentificationInfo = String(data, 2, data.size - 2, Charsets.UTF_8)
    }
}
