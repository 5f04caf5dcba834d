/*
 * Keeps log events in memory, echoes each one to an optional console destination and sends the
 * unpublished ones to a server through LogService at a fixed interval. start() begins a chain of
 * one-shot timers: each tick collects the items not yet published, sends them on a background
 * coroutine and then schedules the next tick. Sent items are marked published but stay in the set;
 * in this object only clearLoggedItems() drops them, by swapping in a new set. flush() sets the
 * interval to -1, so its publish is the last one until start() is called again.
 */
package com.zalsano.stratissdk.logger

import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.logger.logEvents.StratisSDKEvent
import com.zalsano.stratissdk.network.service.LogService
import java.util.Date
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.schedule
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val defaultReportFrequencyInMilliseconds: Long = 2000

object Logger {

    internal var serverEnvironment = ServerEnvironment.PROD
        set(value) {
            field = value
            // logService is built from the initial value below, so each later change must be
            // pushed to it here.
            logService.serverEnvironment = value
        }
    internal var enabled = true
    internal var metadata = mutableMapOf<String, Any>()
    internal var reportFrequencyInMilliseconds: Long = defaultReportFrequencyInMilliseconds
    /**
     * A concurrent set, because the timer thread iterates it while callers keep adding items.
     */
    internal var logItems: MutableSet<LogItem> = ConcurrentHashMap.newKeySet()
    internal var consoleDestination: ConsoleDestination? = DefaultConsolePrinter()

    private val sessionID: UUID = UUID.randomUUID()
    private val logService = LogService(serverEnvironment)

    internal fun start() {
        // Start the Timer
        if (reportFrequencyInMilliseconds < 0)
            // flush() leaves -1 here, so a restart after a flush goes back to the 2000 ms default
            // instead of scheduling nothing.
            reportFrequencyInMilliseconds = defaultReportFrequencyInMilliseconds
        scheduleNextPublish()
        logMessage(StratisSDKEvent.LoggerStarted.value, this, LogLevel.Debug)

    }

    internal fun logMessage(logEvent: LogEvent, module: Any, level: LogLevel, detailedMessage: String? = null) {
        if (!enabled)
            return

        // metadata.toMap() copies the map, so later metadata changes do not alter items already
        // logged.
        val logItem = LogItem(
            detailedMessage,
            logEvent.code,
            module.javaClass.simpleName,
            level,
            metadata.toMap(),
            sessionID,
            Date(),
            logEvent.category,
            logEvent.type,
            logEvent.lock
        )
        logItems.add(logItem)
        writeLogItemToConsole(logItem)
    }

    fun clearLoggedItems() {
        // The old set is replaced rather than cleared, so a publish that already collected its
        // items still marks them published.
        logItems = ConcurrentHashMap.newKeySet()
    }

    internal fun flush() {
        logMessage(StratisSDKEvent.LoggerFlushed.value, this, LogLevel.Debug)
        // A negative interval makes scheduleNextPublish() return early, so this publish ends the
        // timer chain.
        reportFrequencyInMilliseconds = -1
        publishLogItemsToServer()
    }

    private fun scheduleNextPublish() {
        if (reportFrequencyInMilliseconds < 0)
            return
        // Each Timer fires once and then ends its thread. The chain continues only because every
        // publish schedules the next one.
        val timer = Timer()
        timer.schedule(reportFrequencyInMilliseconds) {
            timer.cancel()
            publishLogItemsToServer()
        }
    }

    private fun publishLogItemsToServer() {
        val publishableLogItems = mutableSetOf<LogItem>()
        for (logItem in logItems)
            if (!logItem.published) publishableLogItems.add(logItem)
        // With nothing to send, the next tick is still scheduled so the chain keeps running.
        if (publishableLogItems.isEmpty()) {
            scheduleNextPublish()
            return
        }
        GlobalScope.launch {
            try {
                // Items are marked published only after the call returns without throwing.
                logService.publishLogItems(publishableLogItems)
                for (logItem in publishableLogItems)
                    logItem.published = true
            } catch (exception: Exception) {
                // Failed items stay unpublished and are sent again on the next publish
            }
        }
        // The next tick is scheduled without waiting for the coroutine, so ticks stay one interval
        // apart however long a send takes.
        scheduleNextPublish()
    }

    private fun writeLogItemToConsole(logItem: LogItem) {
        if (!enabled)
            return
        consoleDestination?.write(logItem.getConsoleOutput())
    }

    fun debug(logEvent: LogEvent, module: Any) = logMessage(logEvent, module, LogLevel.Debug)
    fun debug(logEvent: LogEvent, module: Any, detailedMessage: String) = logMessage(logEvent, module, LogLevel.Debug, detailedMessage)
    fun info(logEvent: LogEvent, module: Any) = logMessage(logEvent, module, LogLevel.Info)
    fun info(logEvent: LogEvent, module: Any, detailedMessage: String) = logMessage(logEvent, module, LogLevel.Info, detailedMessage)
    fun warn(logEvent: LogEvent, module: Any) = logMessage(logEvent, module, LogLevel.Warn)
    fun warn(logEvent: LogEvent, module: Any, detailedMessage: String) = logMessage(logEvent, module, LogLevel.Warn, detailedMessage)
    fun error(logEvent: LogEvent, module: Any) = logMessage(logEvent, module, LogLevel.Error)
    fun error(logEvent: LogEvent, module: Any, detailedMessage: String) = logMessage(logEvent, module, LogLevel.Error, detailedMessage)
    fun error(logEvent: LogEvent, module: Any, error: NetworkError) = logMessage(logEvent, module, LogLevel.Error, error.message)
    fun error(logEvent: LogEvent, module: Any, error: Exception) = logMessage(logEvent, module, LogLevel.Error, error.message)

}
