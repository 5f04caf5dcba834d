/*
 * Records when each lock was last seen and drops locks unseen for 45 seconds, handing them to its
 * listener. addOrUpdateDevice records or refreshes a timestamp and starts the check loop if it is
 * not already running. The loop runs again every 5 seconds on an IO coroutine. It ends once no
 * items remain and clears trackerStarted, so the next addition restarts it. Both methods are
 * synchronized on the tracker.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.BLEEvent
import com.zalsano.stratissdk.model.lock.BLELock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BLERangeTracker {

    private var trackerStarted = false
    var listener: BLERangeTrackerListener? = null
    private var trackedItems = ArrayList<BLERangeItem>()

    @Synchronized
    fun addOrUpdateDevice(bleLock: BLELock) {
        val time = System.currentTimeMillis()
        // Locks are matched by identifier, so adding the same lock again only moves its timestamp.
        trackedItems.find { it.bleLock.identifier == bleLock.identifier }.let {
            when (it) {
                null -> trackedItems.add(BLERangeItem(bleLock, time))
                else -> it.timestamp = time
            }
        }

        if (!trackerStarted) {
            trackerStarted = true
            purgeOutOfRangeItems()
        }
    }

    @Synchronized
    private fun purgeOutOfRangeItems() {
        if (trackedItems.isEmpty()) {
            trackerStarted = false
            return
        }
        val currentTime = System.currentTimeMillis()
        // devices not seen for 45 seconds count as out of range
        trackedItems.filter { currentTime - it.timestamp >= 45000 }.let { outOfRangeDevices ->
            if (outOfRangeDevices.isNotEmpty()) {
                Logger.debug(BLEEvent.DevicesOutOfRange.value, this, outOfRangeDevices.map { it.bleLock.name }.toString())
                // An item last seen at 0 is kept at a check at 44999 and purged at 45000.
                trackedItems = trackedItems.filter  { currentTime - it.timestamp < 45000 }.toCollection(ArrayList())
                // The first check runs on the caller's thread. Later checks run on an IO thread,
                // so the listener is called there.
                listener?.bleRangeTrackedPurgedOutOfRangeDevices(this, outOfRangeDevices.map { it.bleLock })
            }
        }
        // check again every 5 seconds
        CoroutineScope(Dispatchers.IO).launch {
            delay(5000L)
            purgeOutOfRangeItems()
        }
    }
}
