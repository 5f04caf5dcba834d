/*
 * Holds one scan result paired with an integer, plus an optional byte array, and overrides
 * equality, hashing and printing so that the byte array is judged by its contents rather than by
 * its reference.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

data class BtScanResultEvent(val result: Pair<ScanResult, Int>?, val rUid: ByteArray?) {

    // rUid is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BtScanResultEvent

        if (result != other.result) return false
        if (rUid != null) {
            if (other.rUid == null) return false
            if (!rUid.contentEquals(other.rUid)) return false
        } else if (other.rUid != null) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = result?.hashCode() ?: 0
        // Mixes the two hashes with the multiplier 31, and a null part adds 0, which keeps this in
        // line with the content-based equals.
        hash = 31 * hash + (rUid?.contentHashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        return "BtScanResultEvent(result=$result, rUid=${rUid.contentToString()})"
    }
}
