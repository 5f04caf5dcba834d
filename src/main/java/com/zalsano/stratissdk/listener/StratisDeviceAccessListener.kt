/*
 * Callback that receives the outcome of a device access request from the SDK, together with the
 * resulting locks.
 */
package com.zalsano.stratissdk.listener

import com.zalsano.stratissdk.StratisSDK
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.model.lock.StratisLock

interface StratisDeviceAccessListener {
  /**
   * error is null when the request succeeded.
   */
  fun stratisDeviceAccessRequestCompleted(
    stratisSDK: StratisSDK,
    devices: Collection<StratisLock>,
    error: StratisError?,
  )
}
