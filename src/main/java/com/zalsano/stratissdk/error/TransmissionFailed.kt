/*
 * Public BLE error carrying the fixed text "Transmission failed".
 */
package com.zalsano.stratissdk.error

public class TransmissionFailed: BrivoBLEError("Transmission failed")
