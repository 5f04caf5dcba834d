package com.galvavel.leafble

/** The write of the notification descriptor ended; failed is set when it did not succeed. */
class BtDescriptorWriteEvent(private val failed: Boolean) {
    fun getError(): Boolean = failed
}
