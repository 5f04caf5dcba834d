/*
 * Holds one mutable, process-wide integer code named REGISTER_NOTIFY.
 */
package com.zalsano.stratissdk.ble.utils

internal object BLETypes {

    var REGISTER_NOTIFY      = 10001
}
