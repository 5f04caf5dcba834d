/*
 * Receives the locks the range tracker purged as out of range.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.model.lock.BLELock

interface BLERangeTrackerListener {
    fun bleRangeTrackedPurgedOutOfRangeDevices(rangeTracker: BLERangeTracker, devices: Collection<BLELock>)
}
