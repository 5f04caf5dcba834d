/*
 * Defines unlock-sequence outcome events with codes 13000 to 13003 as LogEvent templates with no
 * lock attached.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class EngageUnlockSequenceEvent(internal val value: LogEvent) {
    Started(LogEvent(13000, "EngageUnlockSequenceEvent", "Started")),
    Failure(LogEvent(13001, "EngageUnlockSequenceEvent", "Failure")),
    Success(LogEvent(13002, "EngageUnlockSequenceEvent", "Success")),
    Timeout(LogEvent(13003, "EngageUnlockSequenceEvent", "Timeout"))
}
