// Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JavaScript module
// whose emit hands each event to whoever plays the JavaScript side (given to ReactApplicationContext).
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
