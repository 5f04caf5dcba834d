/*
 * One log record with context such as session, lock and metadata, which renders a single summary
 * line for console output.
 */
package com.zalsano.stratissdk.logger

import com.zalsano.stratissdk.model.lock.StratisLock
import java.util.Date
import java.util.UUID

data class LogItem(
  internal val detailedMessage: String?,
  internal val code: Int,
  internal val module: String,
  internal val level: LogLevel,
  internal val metadata: Map<String, Any>,
  internal val sessionID: UUID,
  internal val createdAt: Date,
  internal val category: String,
  internal val type: String,
  internal val lock: StratisLock?,
  internal var published: Boolean = false,
) {
  /**
   * Omits metadata, session, timestamp and lock; a null detailedMessage prints as "null".
   */
  fun getConsoleOutput(): String {
    return "module: $module, level: ${level.value}, category: $category, type: $type, code: $code, detailedMessage: $detailedMessage"
  }
}
