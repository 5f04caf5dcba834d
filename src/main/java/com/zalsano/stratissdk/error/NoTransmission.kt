/*
 * Public BLE error carrying the fixed text "No Transmission".
 */
package com.zalsano.stratissdk.error

public class NoTransmission: BrivoBLEError("No Transmission")
