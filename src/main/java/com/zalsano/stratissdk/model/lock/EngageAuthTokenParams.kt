/*
 * Byte-array inputs: the device UID, user UID and temporary key.
 */
package com.zalsano.stratissdk.model.lock

class EngageAuthTokenParams(
    val deviceUID: ByteArray,
    val userUID: ByteArray,
    val tempKey: ByteArray
)
