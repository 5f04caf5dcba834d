/*
 * Defines lock-service events with codes 13020 to 13022 as lock-less LogEvent templates; Started
 * has the highest code.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class LockServiceEvent(internal val value: LogEvent) {
    Success(LogEvent(13020, "LockServiceEvent", "Success")),
    Failure(LogEvent(13021, "LockServiceEvent", "Failure")),
    Started(LogEvent(13022, "LockServiceEvent", "Started"))
}
