/*
 * Holds a public code and mutable debug text; the lazy description keeps the message as it was
 * first read.
 */
package com.zalsano.stratissdk.error

public class StratisError(public val code: StratisErrorCode, public var debugMessage: String? = null) {
  public val debugDescription: String by lazy {
    "code: $code, debugMessage: $debugMessage"
  }
}
