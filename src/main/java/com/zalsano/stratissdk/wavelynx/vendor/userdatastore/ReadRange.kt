/*
 * Turns a stored setting code into the threshold value used at runtime. load reads the saved code,
 * set saves a code and applies it, and reset returns to the short setting. Longer ranges use lower
 * thresholds: -70, then -80, then -86.
 */
package com.zalsano.stratissdk.wavelynx.vendor.userdatastore

import android.content.Context
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore

/** Shared singleton object holding read range threshold settings. */
object ReadRange {
    private const val RANGE_KEY = "com.zalsano.stratissdk.readrange"
    private const val SHORT = -70
    private const val MEDIUM = -80
    private const val LONG = -86

    val CODE_SHORT = 1
    val CODE_MEDIUM = 2
    val CODE_LONG = 3

    var threshold = SHORT   // current system settings of threshold

    fun load(context: Context) {
        // With no stored entry, code 1 is assumed, which gives SHORT; an existing but empty entry
        // makes stored[0] throw.
        val stored = SecureStore.loadBytes(context, RANGE_KEY) ?: byteArrayOf(CODE_SHORT.toByte())
        val code = stored[0].toInt()
        // Any unrecognised code, for example 7, falls back to SHORT (-70).
        threshold = when (code) {
            CODE_MEDIUM -> MEDIUM
            CODE_LONG -> LONG
            else -> SHORT
        }
    }

    fun set(context: Context, setting: Int) {
        // The raw code is saved even if it is unrecognised; for example, 9 maps to SHORT both now
        // and on a later load.
        SecureStore.saveBytes(context, RANGE_KEY, byteArrayOf(setting.toByte()))
        threshold = when (setting) {
            CODE_MEDIUM -> MEDIUM
            CODE_LONG -> LONG
            else -> SHORT
        }
    }

    /**
     * Because reset persists code 1, a later load also gives SHORT.
     */
    fun reset(context: Context) {
        threshold = SHORT
        set(context, CODE_SHORT)
    }
}
