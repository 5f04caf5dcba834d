package com.galvavel.leafble

/** The link to the reader came up or went down; failed is set when it went down on an error. */
class BtConnectionEvent(private val connected: Boolean, private val failed: Boolean) {
    fun isConnected(): Boolean = connected
    fun getError(): Boolean = failed
}
