/*
 * Lists Brivo connection-level events in the 13110 to 13117 range. Each wraps a lock-less LogEvent
 * template whose category is "BrivoConnectionEvent" and whose type string repeats the constant
 * name.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class BrivoConnectionEvent(internal val value: LogEvent) {
    ServerCommandSent(LogEvent(13110, "BrivoConnectionEvent", "ServerCommandSent")),
    TransmissionFailed(LogEvent(13111, "BrivoConnectionEvent", "TransmissionFailed")),
    BadCRC(LogEvent(13112, "BrivoConnectionEvent", "BadCRC")),
    Repeat(LogEvent(13113, "BrivoConnectionEvent", "Repeat")),
    RetryStarted(LogEvent(13114, "BrivoConnectionEvent", "RetryStarted")),
    RetryFailed(LogEvent(13115, "BrivoConnectionEvent", "RetryFailed")),
    OutOfRetries(LogEvent(13116, "BrivoConnectionEvent", "OutOfRetries")),
    UnexpectedState(LogEvent(13117, "BrivoConnectionEvent", "UnexpectedState"))
}
