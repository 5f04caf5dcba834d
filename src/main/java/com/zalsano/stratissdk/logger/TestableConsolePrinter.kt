/*
 * Writes each string to the Android debug log under the class name and keeps the last one for
 * tests.
 */
package com.zalsano.stratissdk.logger

import android.util.Log

class TestableConsolePrinter : ConsoleDestination {

    internal var lastPrintedString: String? = null

    override fun write(string: String) {
        Log.d(TestableConsolePrinter::class.java.simpleName, string)

        lastPrintedString = string
    }
}
