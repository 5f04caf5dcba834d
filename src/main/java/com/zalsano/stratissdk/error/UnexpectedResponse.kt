/*
 * Public BLE error for a response of an unexpected kind, with a caller-supplied message.
 */
package com.zalsano.stratissdk.error

public class UnexpectedResponse(message: String): BrivoBLEError(message)
