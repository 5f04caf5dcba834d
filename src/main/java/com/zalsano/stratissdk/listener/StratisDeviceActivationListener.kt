package com.zalsano.stratissdk.listener

import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.model.lock.StratisLock

interface StratisDeviceActivationListener {
  /**
   * Each posted event arrives with its lock and a non-nullable error.
   */
  fun stratisDeviceActivationDidPostEvent(
    device: StratisLock,
    event: DeviceActivationEvent,
    error: StratisError,
  )
}
