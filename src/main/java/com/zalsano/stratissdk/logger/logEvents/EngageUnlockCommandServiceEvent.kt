/*
 * Lists unlock-command request events with codes in steps of ten from 16000 to 16060. Each is a
 * lock-less LogEvent template under category "EngageUnlockCommandServiceEvent".
 */
package com.zalsano.stratissdk.logger.logEvents

enum class EngageUnlockCommandServiceEvent(internal val value: LogEvent) {
    GetUnlockCommandRequestCreated(LogEvent(16000, "EngageUnlockCommandServiceEvent", "GetUnlockCommandRequestCreated")),
    /**
     * Declared second but coded 16030, so ordinal order and code order differ here; sorting by
     * ordinal does not sort by code.
     */
    GetResetCommandRequestCreated(LogEvent(16030, "EngageUnlockCommandServiceEvent", "GetResetCommandRequestCreated")),
    UnlockCommandRequestFailure(LogEvent(16010, "EngageUnlockCommandServiceEvent", "UnlockCommandRequestFailure")),
    UnlockCommandRequestSuccess(LogEvent(16020, "EngageUnlockCommandServiceEvent", "UnlockCommandRequestSuccess")),
    ReportSuccessRequestCreated(LogEvent(16040, "EngageUnlockCommandServiceEvent", "ReportSuccessRequestCreated")),
    ReportSuccessRequestFailure(LogEvent(16050, "EngageUnlockCommandServiceEvent", "ReportSuccessRequestFailure")),
    ReportSuccessRequestSuccess(LogEvent(16060, "EngageUnlockCommandServiceEvent", "ReportSuccessRequestSuccess"))
}
