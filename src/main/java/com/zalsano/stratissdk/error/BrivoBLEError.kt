/*
 * Open root of the public BLE transfer errors, built directly on Exception.
 */
package com.zalsano.stratissdk.error

open class BrivoBLEError(message: String): Exception(message)
