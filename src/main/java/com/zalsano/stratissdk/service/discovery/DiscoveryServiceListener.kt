/*
 * Callbacks a discovery service uses to report errors, found locks, signal-strength updates and
 * locks out of range; each passes the reporting service first, so a listener can tell sources
 * apart.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.error.DeviceDiscoveryServiceError
import com.zalsano.stratissdk.model.lock.StratisLock

internal interface DiscoveryServiceListener {
    fun deviceDiscoveryEncounteredError(discoveryService: DiscoveryService, error: DeviceDiscoveryServiceError)
    fun deviceDiscoveryServiceDiscoveredDevices(discoveryService: DiscoveryService, devices: Collection<StratisLock>)
    fun deviceDiscoveryServiceUpdatedRSSI(discoveryService: DiscoveryService, devices: Collection<StratisLock>)
    fun deviceDiscoveryServiceDevicesOutOfRange(discoveryService: DiscoveryService, devices: Collection<StratisLock>)
}
