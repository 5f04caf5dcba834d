/*
 * Defines lock-activation sequence events with codes 13300 to 13305. Codes rise in declaration
 * order from Initiated to Success, and each wraps a LogEvent whose lock is null.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class LockActivationSequenceEvent(internal val value: LogEvent) {
    Initiated(LogEvent(13300, "LockActivationSequenceEvent", "Initiated")),
    Connected(LogEvent(13301, "LockActivationSequenceEvent", "Connected")),
    ResetRequired(LogEvent(13302, "LockActivationSequenceEvent", "ResetRequired")),
    ResetFailed(LogEvent(13303, "LockActivationSequenceEvent", "ResetFailed")),
    Failed(LogEvent(13304, "LockActivationSequenceEvent", "Failed")),
    Success(LogEvent(13305, "LockActivationSequenceEvent", "Success"))
}
