/*
 * Byte status codes for a data transfer: success, two kinds of failure, or a repeat request.
 */
package com.zalsano.stratissdk.constants

enum class BrivoDataTransferNotification(internal val value: Byte) {
    Success(0.toByte()),
    FailedTransmission(1.toByte()),
    BadCRC(2.toByte()),
    Repeat(0x10.toByte());
}
