/*
 * Steps an activation listener receives alongside a lock, with an optional error.
 */
package com.zalsano.stratissdk.listener

enum class DeviceActivationEvent {
  STARTED,
  PRESENT_DEVICE_TO_LOCK,
  COMPLETE,
  DEACTIVATED
}
