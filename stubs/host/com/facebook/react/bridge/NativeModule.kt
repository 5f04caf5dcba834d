// Stand-in for React Native's NativeModule, JavaScriptModule, ReactMethod and LifecycleEventListener.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}

/** A module whose calls go to the JavaScript side. */
interface JavaScriptModule

/** Marks a method JavaScript may call; the host finds them by this annotation. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}
