/*
 * Pluggable sink for log text, so output can be redirected.
 */
package com.zalsano.stratissdk.logger

interface ConsoleDestination {
  fun write(string: String)
}
