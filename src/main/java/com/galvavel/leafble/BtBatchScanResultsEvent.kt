package com.galvavel.leafble

import android.bluetooth.le.ScanResult

/**
 * Every device in range: its latest scan result, the mean of its recent RSSI readings and its UID
 * from the advertisement (null when none).
 */
class BtBatchScanResultsEvent(private val results: List<Triple<ScanResult, Double, ByteArray?>>) {
    fun getAllResults(): List<Triple<ScanResult, Double, ByteArray?>> = results
}
