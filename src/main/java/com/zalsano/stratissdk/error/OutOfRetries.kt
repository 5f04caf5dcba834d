/*
 * Public BLE error for exhausted retries, with a caller-supplied message.
 */
package com.zalsano.stratissdk.error

public class OutOfRetries(message: String): BrivoBLEError(message)
