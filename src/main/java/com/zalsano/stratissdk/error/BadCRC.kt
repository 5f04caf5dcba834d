/*
 * Public BLE error with fixed text, raised when a CRC check fails.
 */
package com.zalsano.stratissdk.error

class BadCRC: BrivoBLEError("Bad CRC")
