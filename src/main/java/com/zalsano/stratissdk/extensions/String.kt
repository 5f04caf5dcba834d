/*
 * Parses hexadecimal text into bytes, two characters per byte.
 */
package com.zalsano.stratissdk.extensions

fun String.hexStringAsDecimalByteArray(): ByteArray {
  val len = this.length
  val data = ByteArray(len / 2)
  var i = 0
  // A trailing odd character is ignored
  while (i + 1 < len) {
    // Values above 7F wrap negative: "FF" becomes -1.
    data[i / 2] = this.substring(i, i + 2).uppercase().toInt(16).toByte()
    i += 2
  }
  return data
}
