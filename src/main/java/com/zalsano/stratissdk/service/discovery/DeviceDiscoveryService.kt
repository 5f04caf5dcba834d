/*
 * Coordinates lock discovery across lock types. It stores the given locks, checks BLE permission
 * and radio state when BLE or DormaKaba locks are present, hands BLE locks to the injected BLE
 * service and DormaKaba locks to the shared provider's service, and reports Salto, Brivo and Chirp
 * locks straight to the listener. It registers itself as listener of both sub-services and
 * forwards their callbacks with itself as the source. Set listener before calling discoverDevices,
 * because callbacks made while it is null are dropped.
 */
package com.zalsano.stratissdk.service.discovery

import com.zalsano.stratissdk.error.AccessCoarseLocationNotEnabledError
import com.zalsano.stratissdk.error.AccessFineLocationNotEnabledError
import com.zalsano.stratissdk.error.BluetoothRadioPoweredOffError
import com.zalsano.stratissdk.error.DeviceDiscoveryServiceError
import com.zalsano.stratissdk.error.GPSRadioPoweredOffError
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.DeviceDiscoveryServiceEvent
import com.zalsano.stratissdk.model.lock.DormaKabaLock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.model.lock.StratisLockCollection
import com.zalsano.stratissdk.network.service.ServiceProvider
import com.zalsano.stratissdk.service.BLEPermissionService
import com.zalsano.stratissdk.service.BLEPermissionServiceResult

internal class DeviceDiscoveryService constructor(private val bleDeviceDiscoveryService: BLEDeviceDiscoveryService) : DiscoveryService,
    DiscoveryServiceListener {

    /**
     * Receives every result and error; while null, all reports are discarded silently.
     */
    internal var listener: DiscoveryServiceListener? = null

    /**
     * Starts empty and is replaced on each discoverDevices call.
     */
    private var _stratisLockCollection: StratisLockCollection = StratisLockCollection(listOf())
    /**
     * Read from ServiceProvider.shared on every access; when null, the permission check yields
     * null and discovery proceeds unchecked.
     */
    private val _blePermissionService: BLEPermissionService? get() = ServiceProvider.shared.blePermissionService
    /**
     * Read on every access; when null, each DormaKaba call becomes a no-op.
     */
    private val _dormaKabaDeviceDiscoveryService: DormaKabaDeviceDiscoveryService? get() = ServiceProvider.shared.dormaKabaDeviceDiscoveryService

    override fun discoverDevices(devices: Collection<StratisLock>) {
        Logger.info(DeviceDiscoveryServiceEvent.Initiated.value, this)
        _stratisLockCollection = StratisLockCollection(devices)

        // Only BLE and DormaKaba locks need the permission check; a collection of only Salto,
        // Brivo or Chirp locks skips it.
        if (_stratisLockCollection.hasBLELocks() || _stratisLockCollection.hasDormaKabaLocks()) {
            // A null result, or any result not matched below, falls to the else branch and
            // discovery continues.
            val blePermissionGrantedResult = _blePermissionService?.blueToothPermissionGranted()
            blePermissionGrantedResult.run {
                when (this) {
                    BLEPermissionServiceResult.ACCESS_FINE_LOCATION -> {
                        AccessFineLocationNotEnabledError().apply {
                            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this@DeviceDiscoveryService, this.message ?: "")
                            listener?.deviceDiscoveryEncounteredError(this@DeviceDiscoveryService, this)
                            // This return leaves discoverDevices itself, because apply and run are
                            // inline, so after an error no lock of any type is reported.
                            return
                        }
                    }

                    BLEPermissionServiceResult.ACCESS_COARSE_LOCATION_NEEDED -> {
                        AccessCoarseLocationNotEnabledError().apply {
                            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this@DeviceDiscoveryService, this.message ?: "")
                            listener?.deviceDiscoveryEncounteredError(this@DeviceDiscoveryService, this)
                            return
                        }
                    }

                    BLEPermissionServiceResult.BLE_RADIO_OFF -> {
                        BluetoothRadioPoweredOffError().apply {
                            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this@DeviceDiscoveryService, this.message ?: "")
                            listener?.deviceDiscoveryEncounteredError(this@DeviceDiscoveryService, this)
                            return
                        }
                    }

                    BLEPermissionServiceResult.GPS_RADIO_OFF -> {
                        GPSRadioPoweredOffError().apply {
                            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this@DeviceDiscoveryService, this.message ?: "")
                            listener?.deviceDiscoveryEncounteredError(this@DeviceDiscoveryService, this)
                            return
                        }
                    }
                    else -> {}
                }
            }
        }

        if (_stratisLockCollection.hasBLELocks()) {
            // Registered before starting so callbacks made during discoverDevices already reach
            // this class.
            bleDeviceDiscoveryService.listener = this
            bleDeviceDiscoveryService.discoverDevices(_stratisLockCollection.bleDevices())
        }

        if (_stratisLockCollection.dormaKabaLocks().isNotEmpty()) {
            discoverDormaKabaDevices(_stratisLockCollection.dormaKabaLocks())
        }

        // Salto locks are reported as given, without changing isActionable.
        val saltoLocks = _stratisLockCollection.saltoBLELocks()
        if (saltoLocks.isNotEmpty()) {
            listener?.deviceDiscoveryServiceDiscoveredDevices(this@DeviceDiscoveryService, saltoLocks)
        }

        val brivoLocks = _stratisLockCollection.brivoOnlineLocks()
        if (brivoLocks.isNotEmpty()) {
            // Brivo locks are flagged actionable before the listener sees them.
            brivoLocks.forEach { it.isActionable = true }
            listener?.deviceDiscoveryServiceDiscoveredDevices(this@DeviceDiscoveryService, brivoLocks)
        }

        val chirpLocks = _stratisLockCollection.chirpLocks()
        if (chirpLocks.isNotEmpty()) {
            // Chirp locks are flagged actionable in the same way as Brivo locks.
            chirpLocks.forEach { it.isActionable = true }
            listener?.deviceDiscoveryServiceDiscoveredDevices(this, chirpLocks)
        }
    }


    /**
     * Only the BLE service is told to stop; the DormaKaba service gets no call here.
     */
    internal fun stopDiscovery() {
        Logger.info(DeviceDiscoveryServiceEvent.Stopped.value, this)
        bleDeviceDiscoveryService.stopDiscovery()
    }

    // ------------------- DORMAKABA ----------------------
    private fun discoverDormaKabaDevices(devices: Collection<DormaKabaLock>) {
        // Order matters: listener first, then setup, then discovery, so the service is prepared
        // and its callbacks are routed here.
        _dormaKabaDeviceDiscoveryService?.discoveryListener = this
        _dormaKabaDeviceDiscoveryService?.setup()
        _dormaKabaDeviceDiscoveryService?.discoverDevices(devices)
        // Locks already flagged actionable when discoverDevices returns are reported at once; for
        // example, three locks with two flagged send those two.
        val devicesWithDiscoveredCredentials = devices.filter { it.isActionable }
        if (devicesWithDiscoveredCredentials.isNotEmpty()) {
            listener?.deviceDiscoveryServiceDiscoveredDevices(this@DeviceDiscoveryService, devicesWithDiscoveredCredentials)
        }
    }

    //region Private methods -
    private fun handleServiceFailure(error: DeviceDiscoveryServiceError) {
        // Errors from either sub-service reach the listener with this class named as the source.
        listener?.deviceDiscoveryEncounteredError(this@DeviceDiscoveryService, error)
    }
    //endregion

    //region DiscoveryServiceListener Implementation -
    override fun deviceDiscoveryEncounteredError(discoveryService: DiscoveryService, error: DeviceDiscoveryServiceError) {
        // The reporting sub-service is ignored; only the error is passed on.
        handleServiceFailure(error)
    }

    /**
     * The sub-service argument is replaced by this class, so the listener sees a single discovery
     * source.
     */
    override fun deviceDiscoveryServiceDiscoveredDevices(discoveryService: DiscoveryService, devices: Collection<StratisLock>) {
        listener?.let {
            it.deviceDiscoveryServiceDiscoveredDevices(this@DeviceDiscoveryService, devices)
        }
    }

    override fun deviceDiscoveryServiceUpdatedRSSI(discoveryService: DiscoveryService, devices: Collection<StratisLock>) {
        listener?.let {
            it.deviceDiscoveryServiceUpdatedRSSI(this@DeviceDiscoveryService, devices)
        }
    }

    override fun deviceDiscoveryServiceDevicesOutOfRange(discoveryService: DiscoveryService, devices: Collection<StratisLock>) {
        listener?.let {
            it.deviceDiscoveryServiceDevicesOutOfRange(this@DeviceDiscoveryService, devices)
        }
    }
    //endregion
}
