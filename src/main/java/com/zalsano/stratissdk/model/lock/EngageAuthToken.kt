/*
 * Holds a token together with its device UID and temporary key.
 */
package com.zalsano.stratissdk.model.lock

class EngageAuthToken(val token: ByteArray, val deviceUID: ByteArray, val tempKey: ByteArray)
