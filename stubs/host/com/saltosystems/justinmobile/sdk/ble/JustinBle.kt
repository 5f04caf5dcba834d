// Stand-in for the Salto JustIN mobile SDK's BLE entry point (the SDK is served by no registry): a
// plain stand-in that lets the project's code run. The locks in range are presentLocks, each given
// by the key data (Base64) it accepts; a key opens a present lock that accepts it, and the callbacks
// come on the main looper as a real scan's would.
package com.saltosystems.justinmobile.sdk.ble

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.saltosystems.justinmobile.sdk.exceptions.JustinException
import com.saltosystems.justinmobile.sdk.model.MobileKey
import com.saltosystems.justinmobile.sdk.model.Result

interface IJustinBleResultAndDiscoverCallbacks {
    fun onPeripheralFound()
    fun onSuccess(result: Result)
    fun onFailure(ex: JustinException)
}

class JustinBle private constructor() {

    companion object {
        /** The locks in range, each given by the key data (Base64) it accepts. */
        val presentLocks = mutableSetOf<String>()

        private val instance = JustinBle()

        fun getInstance(context: Context): JustinBle = instance
    }

    fun startOpening(mobileKey: MobileKey, callbacks: IJustinBleResultAndDiscoverCallbacks) {
        Handler(Looper.getMainLooper()).post {
            val lockFound = presentLocks.toList().any { MobileKey(it).bytes.contentEquals(mobileKey.bytes) }
            if (lockFound) {
                callbacks.onPeripheralFound()
                callbacks.onSuccess(Result())
            } else {
                callbacks.onFailure(JustinException("No lock found for this key"))
            }
        }
    }
}
