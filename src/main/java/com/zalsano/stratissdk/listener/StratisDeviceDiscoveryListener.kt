/*
 * Callback interface through which discovery reports found locks, signal-strength updates, locks
 * leaving range, errors and completion, each call carrying the reporting SDK instance.
 */
package com.zalsano.stratissdk.listener

import com.zalsano.stratissdk.StratisSDK
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.model.lock.StratisLock

interface StratisDeviceDiscoveryListener {
  fun stratisDiscoveredDevices(stratisSDK: StratisSDK, devices: Collection<StratisLock>)

  /**
   * Errors arrive through their own callback with a non-null error, unlike the access listener's
   * combined result callback.
   */
  fun stratisDiscoveryEncounteredError(stratisSDK: StratisSDK, error: StratisError)

  @Deprecated(
    message = """
          This will be removed in a future release.
          Please call stopDiscovery instead of waiting for a timeout.
        """,
  )
  fun stratisDiscoveryCompleted(stratisSDK: StratisSDK)

  fun stratisDiscoveryUpdatedRSSI(stratisSDK: StratisSDK, devices: Collection<StratisLock>)

  fun stratisDiscoveryDevicesOutOfRange(stratisSDK: StratisSDK, devices: Collection<StratisLock>)
}
