/*
 * Contract for starting discovery of a given collection of locks.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.model.lock.StratisLock

internal interface DiscoveryService {
    fun discoverDevices(devices: Collection<StratisLock>)
}
