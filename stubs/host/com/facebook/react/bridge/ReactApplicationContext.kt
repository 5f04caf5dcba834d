// Stand-in for React Native's ReactApplicationContext and ReactContextBaseJavaModule: a ContextWrapper
// that keeps the modules' lifecycle listeners and hands out the JavaScript modules the host gives it.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context, private vararg val javaScriptModules: JavaScriptModule) :
    ContextWrapper(base) {

    private val lifecycleEventListeners = mutableListOf<LifecycleEventListener>()

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleEventListeners.add(listener)
    }

    fun onHostDestroy() = lifecycleEventListeners.toList().forEach { it.onHostDestroy() }

    fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T =
        moduleInterface.cast(javaScriptModules.first { moduleInterface.isInstance(it) })
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
    NativeModule
