package com.zalsano.stratissdk.ble.transfer

/**
 * CRC of an Engage transfer payload: CRC-16/CCITT-FALSE (width 16, polynomial 0x1021, initial
 * value 0xFFFF, no reflection, no final XOR), sent as two bytes, low byte first like the transfer's
 * length field.
 */
internal class CRCCalculator {

    private val polynomial = 0x1021
    private val initialValue = 0xFFFF

    internal fun calculateCRC(data_bytes: ByteArray): ByteArray {
        var crc = initialValue
        for (byte in data_bytes) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            for (bit in 0 until 8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor polynomial else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        return byteArrayOf((crc and 0xFF).toByte(), ((crc shr 8) and 0xFF).toByte())
    }

    internal fun validateCRC(data_bytes: ByteArray, crc_bytes: ByteArray): Boolean {
        return calculateCRC(data_bytes).contentEquals(crc_bytes)
    }
}
