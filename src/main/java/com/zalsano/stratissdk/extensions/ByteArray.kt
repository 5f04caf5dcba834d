/*
 * Renders bytes as uppercase hexadecimal text, two digits each.
 */
package com.zalsano.stratissdk.extensions

internal fun ByteArray.hexEncodedString(): String {
  return this.fold("") { str, byte -> str + byte.toHex() }.uppercase()
}

fun Byte.toHex(): String {
  return CharArray(2).run {
    // Masking with 0xF handles negative bytes: -1 gives "ff".
    this[0] = Character.forDigit((toInt() shr 4) and 0xF, 16)
    this[1] = Character.forDigit(toInt() and 0xF, 16)
    String(this)
  }
}
