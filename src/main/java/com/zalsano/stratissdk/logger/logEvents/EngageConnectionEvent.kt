/*
 * Lists Engage connection events in the 13100 to 13104 range, just below BrivoConnectionEvent's
 * 13110 block. Each is a lock-less LogEvent template with category "EngageConnectionEvent".
 */
package com.zalsano.stratissdk.logger.logEvents

enum class EngageConnectionEvent(internal val value: LogEvent) {
    ServerCommandSent(LogEvent(13100, "EngageConnectionEvent", "ServerCommandSent")),
    SendTransferFailure(LogEvent(13101, "EngageConnectionEvent", "SendTransferFailure")),
    ResetAcknowledgementReceived(LogEvent(13102, "EngageConnectionEvent", "ResetAcknowledgementReceived")),
    UnlockAcknowledgementReceived(LogEvent(13103, "EngageConnectionEvent", "UnlockAcknowledgementReceived")),
    ReceiveTxDataInvalidState(LogEvent(13104, "EngageConnectionEvent", "ReceiveTxDataInvalidState"))
}
