/*
 * Defines Engage packet-transfer events, codes 13200 to 13203, each a LogEvent template with
 * category "EngageTransferEvent" and no lock.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class EngageTransferEvent(internal val value: LogEvent) {
    Failed(LogEvent(13200, "EngageTransferEvent", "Failed")),
    SendPacket(LogEvent(13201, "EngageTransferEvent", "SendPacket")),
    SendCrc(LogEvent(13202, "EngageTransferEvent", "SendCrc")),
    SendTxAckNak(LogEvent(13203, "EngageTransferEvent", "SendTxAckNak"))
}
