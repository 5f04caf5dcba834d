/*
 * Default destination that sends log text to Android logcat at debug level.
 */
package com.zalsano.stratissdk.logger

import android.util.Log

internal class DefaultConsolePrinter : ConsoleDestination {
  override fun write(string: String) {
    Log.d("DefaultConsolePrinter", string)
  }
}
