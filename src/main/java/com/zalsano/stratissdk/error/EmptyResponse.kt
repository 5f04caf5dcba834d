/*
 * Public BLE error with fixed text, raised when the lock sends an empty response.
 */
package com.zalsano.stratissdk.error

public class EmptyResponse: BrivoBLEError("Empty Response from lock")
