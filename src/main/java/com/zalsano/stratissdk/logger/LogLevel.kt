package com.zalsano.stratissdk.logger

/**
 * Severity of a LogItem; value is what the console output and the log endpoint's "log.level" print.
 */
enum class LogLevel(val value: String) {
    Debug("debug"),
    Info("info"),
    Warn("warn"),
    Error("error")
}
