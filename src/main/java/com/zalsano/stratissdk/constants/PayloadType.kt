/*
 * One-byte type tags for a payload; None uses 0xFF, which reads as -1 when held in a signed Byte.
 */
package com.zalsano.stratissdk.constants

enum class PayloadType(internal val value: Byte) {
    AuthenticateEstConnection(3.toByte()),
    AuthenticatedTempkJSON(4.toByte()),
    AuthenticatedGatewaykJSON(7.toByte()),
    FirmwareDownload(8.toByte()),
    AuthenticatedTempkTlv(9.toByte()),
    AuthenticationChallenge(10.toByte()),
    None(0xFF.toByte());
}
