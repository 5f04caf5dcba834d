/*
 * Defines SDK-level events with codes 1 to 7, covering logger, network-request and setup activity.
 * Each is a LogEvent template with category "StratisSDKEvent" and a null lock.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class StratisSDKEvent(internal val value: LogEvent) {
    LoggerStarted(LogEvent(1, "StratisSDKEvent", "LoggerStarted")),
    LoggerFlushed(LogEvent(2, "StratisSDKEvent", "LoggerFlushed")),
    PreparingNetworkRequest(LogEvent(3, "StratisSDKEvent", "PreparingNetworkRequest")),
    NetworkRequestFailure(LogEvent(4, "StratisSDKEvent", "NetworkRequestFailure")),
    SDKInitialized(LogEvent(5, "StratisSDKEvent", "SDKInitialized")),
    AccessTokenSet(LogEvent(6, "StratisSDKEvent", "AccessTokenSet")),
    PropertyIDSet(LogEvent(7, "StratisSDKEvent", "PropertyIDSet"))
}
