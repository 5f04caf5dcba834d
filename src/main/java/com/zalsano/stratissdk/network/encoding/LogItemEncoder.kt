/*
 * Turns a LogItem into a nested map of strings, numbers, lists and maps that forms one log record:
 * time, message, event details, labels, level, an environment tag and a trace id. encodeLogItem is
 * the entry point. It calls buildEventPayload, which calls buildLockPayload, and it calls
 * tagsForServerEnvironment. Each call returns fresh collections.
 */
package com.zalsano.stratissdk.network.encoding

import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.logger.LogItem
import com.zalsano.stratissdk.model.lock.BLELock
import java.text.SimpleDateFormat
import java.util.Locale

class LogItemEncoder {
    /**
     * SSS is milliseconds padded to three digits, so 7 ms prints 007 and 123 ms prints 123. No
     * time zone is set, so the JVM default zone is used and the Z part prints its offset, such as
     * +0000.
     */
    private val simpleDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)

    /**
     * The keys are fixed. A null detailedMessage becomes an empty string, metadata goes under
     * labels as given, and the session ID is upper-cased for the trace id.
     */
    internal fun encodeLogItem(logItem: LogItem, serverEnvironment: ServerEnvironment): Map<String, Any> {
        return mapOf(
            "@timestamp" to simpleDateFormatter.format(logItem.createdAt),
            "detailed_message" to (logItem.detailedMessage ?: ""),
            "event" to buildEventPayload(logItem),
            "labels" to logItem.metadata,
            "log" to mapOf(
                "level" to logItem.level.value
            ),
            "tags" to tagsForServerEnvironment(serverEnvironment),
            "trace" to mapOf("id" to logItem.sessionID.toString().toUpperCase(Locale.ROOT))
        )
    }

    private fun buildEventPayload(logItem: LogItem): Map<String, Any> {
        return mapOf(
            "code" to logItem.code,
            "module" to logItem.module,
            "category" to logItem.category,
            "type" to logItem.type,
            "lock" to buildLockPayload(logItem)
        )
    }

    /**
     * Every key is present even when lock is null, with a null value, so records with and without
     * a lock have the same shape.
     */
    private fun buildLockPayload(logItem: LogItem): Map<String, Any?> {
        return mutableMapOf<String, Any?>(
            "unitID" to logItem.lock?.metaData?.unitId,
            "unitName" to logItem.lock?.metaData?.unitName,
            "prefetch" to logItem.lock?.metaData?.unlockCommand?.prefetch,
            "name" to logItem.lock?.name,
            "model" to logItem.lock?.model,
            "identifier" to logItem.lock?.identifier,
            "actionable" to logItem.lock?.isActionable,
            "unlockTechnology" to logItem.lock?.unlockTechnology?.technology
        ).apply {
            // rssi is added only for BLELock instances. Other lock types and a null lock leave the
            // key out.
            val bleLock = logItem.lock as? BLELock

            if (bleLock != null) {
                this["rssi"] = bleLock.rssi
            }
        }
    }

    /**
     * The when is an expression, so it must cover every ServerEnvironment value; each branch
     * yields a one-element list.
     */
    private fun tagsForServerEnvironment(serverEnvironment: ServerEnvironment): ArrayList<String> {
        return when(serverEnvironment) {
            ServerEnvironment.DEV -> arrayListOf("DEV")
            ServerEnvironment.SANDBOX -> arrayListOf("SANDBOX")
            ServerEnvironment.TEST -> arrayListOf("TEST")
            ServerEnvironment.PROD -> arrayListOf("PROD")
        }
    }
}
