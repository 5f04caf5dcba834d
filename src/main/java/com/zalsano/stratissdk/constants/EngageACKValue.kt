/*
 * Acknowledgement codes held as four-character hex strings, one of them marking bad firmware.
 */
package com.zalsano.stratissdk.constants

enum class EngageACKValue(internal val value: String) {
    ResetSequenceAck("ACEF"),
    UnlockSuccessAck("ACED"),
    BadFirmware("0000");
}
