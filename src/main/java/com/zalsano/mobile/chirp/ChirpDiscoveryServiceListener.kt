package com.zalsano.mobile.chirp

import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.model.lock.ChirpLock

/**
 * discoverDevices sends its whole collection to the first callback once; the RSSI callback gets
 * only devices whose value moved past the band.
 */
@ExperimentalUnsignedTypes
interface ChirpDiscoveryServiceListener {
    /**
     * The service has discovered one or more BLE CHIRP devices.
     */
    fun deviceDiscoveryServiceDiscoveredDevices(discoveryService: ChirpDeviceDiscoveryService, devices: Collection<ChirpLock>)
    /**
     * The RSSI of one of the devices has changed.
     */
    fun deviceDiscoveryServiceUpdatedRSSI(discoveryService: ChirpDeviceDiscoveryService, devices: Collection<ChirpLock>)
    /**
     * An critical error has occurred.
     */
    fun deviceDiscoveryEncounteredError(discoveryService: ChirpDeviceDiscoveryService, error: StratisError)
}
