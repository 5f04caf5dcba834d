/*
 * One-byte acknowledgement codes: 0x01 means success, and each code from 0x02 to 0x0B names a
 * different rejection reason.
 */
package com.zalsano.stratissdk.constants

/**
 * Arrays compare by identity with ==, so match received bytes against value with contentEquals.
 */
enum class AckNakValue(internal val value: ByteArray) {
    AckOk(byteArrayOf(0x01.toByte())),
    NakWrongCrc(byteArrayOf(0x02.toByte())),
    NakNotEnoughBytes(byteArrayOf(0x03.toByte())),
    NakLengthTooLarge(byteArrayOf(0x04.toByte())),
    NakInvalidTarget(byteArrayOf(0x05.toByte())),
    NakMessageSizeIsDifferent(byteArrayOf(0x06.toByte())),
    NakEncryptedDataDoesNotAlignOnBlockSizeBoundary(byteArrayOf(0x07.toByte())),
    NakDbModuleIsStillUsingScratchpadBuffer(byteArrayOf(0x08.toByte())),
    NakLargeDataTransferPacketOutsideOfPacketBounds(byteArrayOf(0x09.toByte())),
    NakUnauthorized(byteArrayOf(0x0A.toByte())),
    NakTimeout(byteArrayOf(0x0B.toByte()));
}
