/*
 * Public BLE error for a failed retry, with a caller-supplied message.
 */
package com.zalsano.stratissdk.error

public class RetryFailed(message: String): BrivoBLEError(message)
