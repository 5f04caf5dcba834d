package com.zalsano.stratissdk.listener

import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.model.lock.StratisLock

interface StratisDeviceActivationListener {
  /**
   * Each posted event arrives with its lock, and an error when that step failed.
   */
  fun stratisDeviceActivationDidPostEvent(
    device: StratisLock,
    event: DeviceActivationEvent,
    error: StratisError?,
  )
}
