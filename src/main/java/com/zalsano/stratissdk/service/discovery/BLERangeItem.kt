/*
 * Pairs a tracked lock with the time it was last seen.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.model.lock.BLELock

class BLERangeItem(
    val bleLock: BLELock,
    var timestamp: Long
)
