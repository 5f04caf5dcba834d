/*
 * Registers the native half of the React Native bridge. Each createNativeModules call builds a new
 * list that holds one StratisSDKBridgeModule tied to the given context. No view managers are
 * supplied, and createJSModules returns an empty list.
 */
package com.zalsano.mobile.stratissdkbridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class StratisSDKBridgePackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
    fun createJSModules(): MutableList<Class<out JavaScriptModule>> {
        return mutableListOf()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val nativeModuleList: MutableList<NativeModule> = ArrayList()
        val module = StratisSDKBridgeModule(reactContext)
        nativeModuleList.add(module)
        return nativeModuleList
    }

}
