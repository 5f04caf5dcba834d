package com.galvavel.leafble

/** The Bluetooth adapter was switched on or off. */
class BtAdapterEvent(private val on: Boolean) {
    fun isOn(): Boolean = on
}
