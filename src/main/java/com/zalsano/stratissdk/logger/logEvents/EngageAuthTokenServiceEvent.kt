/*
 * Groups auth-token events (15000, 15010, 15020) with temp-key encryption and challenge-response
 * events (16001 to 16006). Each is a LogEvent template with a null lock.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class EngageAuthTokenServiceEvent(internal val value: LogEvent) {
    Started(LogEvent(15000, "EngageAuthTokenServiceEvent", "Started")),
    Failure(LogEvent(15010, "EngageAuthTokenServiceEvent", "Failure")),
    Success(LogEvent(15020, "EngageAuthTokenServiceEvent", "Success")),
    /**
     * This constant and the five after it carry the category "EngageUnlockCommandServiceEvent",
     * not this enum's name. Their codes fill the gap between that enum's 16000 and 16010.
     */
    EncryptTempKeyStarted(LogEvent(16001, "EngageUnlockCommandServiceEvent", "EncryptTempKeyStarted")),
    EncryptTempKeyFailure(LogEvent(16002, "EngageUnlockCommandServiceEvent", "EncryptTempKeyFailure")),
    EncryptTempKeySuccess(LogEvent(16003, "EngageUnlockCommandServiceEvent", "EncryptTempKeySuccess")),
    GetChallengeResponseStarted(LogEvent(16004, "EngageUnlockCommandServiceEvent", "GetChallengeResponseStarted")),
    GetChallengeResponseFailure(LogEvent(16005, "EngageUnlockCommandServiceEvent", "GetChallengeResponseFailure")),
    GetChallengeResponseSuccess(LogEvent(16006, "EngageUnlockCommandServiceEvent", "GetChallengeResponseSuccess"))
}
