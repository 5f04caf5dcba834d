// Stand-in for React Native's ViewManager: the type a ReactPackage lists its views as.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
