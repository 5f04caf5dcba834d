package com.galvavel.leafble

/**
 * One credential payload as issued by the credential server: the credential payload (cp), its key
 * management data (kmd) and the id of the device it was issued to. The bytes are opaque to the
 * phone and are handed to the reader as they are (see WlTransaction).
 */
class WlCredential(val cp: ByteArray, val kmd: ByteArray, val deviceId: ByteArray)
