package com.galvavel.leafble

/** Scanning started or stopped. */
class BtScanningEvent(private val scanning: Boolean) {
    fun isScanning(): Boolean = scanning
}
