/*
 * Holds one log record's numeric code, category, type and optional StratisLock. builder copies a
 * template's code, category and type into a new instance with the given lock.
 */
package com.zalsano.stratissdk.logger.logEvents

import com.zalsano.stratissdk.model.lock.StratisLock

class LogEvent(val code: Int, val category: String, val type: String, val lock: StratisLock? = null) {
    companion object {
        fun builder(event: LogEvent, lock: StratisLock?) : LogEvent {
            return LogEvent(event.code, event.category, event.type, lock)
        }
    }
}
