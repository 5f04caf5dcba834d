// Stand-in for the Salto JustIN mobile SDK's key and result types (the SDK is served by no
// registry): a plain stand-in that lets the project's code run. Key data is Base64 text of the
// key's bytes; data that cannot be read is refused with a JustinException.
package com.saltosystems.justinmobile.sdk.model

import com.saltosystems.justinmobile.sdk.exceptions.JustinException
import java.util.Base64

class MobileKey(keyData: String) {
    val bytes: ByteArray = try {
        Base64.getDecoder().decode(keyData.trim())
    } catch (e: IllegalArgumentException) {
        throw JustinException("Mobile key data cannot be read")
    }.also { if (it.isEmpty()) throw JustinException("Mobile key data is empty") }
}

/** The outcome of a successful opening. */
class Result
