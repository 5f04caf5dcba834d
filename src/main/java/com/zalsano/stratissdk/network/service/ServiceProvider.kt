/*
 * Holds the SDK's internal services. A single shared instance carries mutable references to the
 * request builder and to the BLE, permission and discovery services, while the companion object
 * builds the other services lazily on first access and reuses them afterwards. Two lazy services
 * read fields from the shared instance, so those fields must be assigned before the services are
 * first used.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.network.RequestBuilder
import com.zalsano.stratissdk.service.BLEPermissionService
import com.zalsano.stratissdk.service.activation.DeviceActivationService
import com.zalsano.stratissdk.service.activation.DormaKabaDeviceActivationService
import com.zalsano.stratissdk.service.discovery.BLEDeviceDiscoveryService
import com.zalsano.stratissdk.service.discovery.DeviceDiscoveryService
import com.zalsano.stratissdk.service.discovery.DormaKabaDeviceDiscoveryService

/**
 * Will Provide any services that need to be exposed to
 * the rest of the SDK
 */
class ServiceProvider {

    /**
     * Defaults to the DEV environment until something reassigns it.
     */
    internal var requestBuilder: RequestBuilder = RequestBuilder(ServerEnvironment.DEV, "", "")
    internal var mobileKeyService: MobileKeyService? = null
    internal var bleDeviceDiscoveryService: BLEDeviceDiscoveryService? = null
    internal var blePeripheralManager: BLEPeripheralManager? = null
    internal var blePermissionService: BLEPermissionService? = null
    internal var dormaKabaDeviceDiscoveryService: DormaKabaDeviceDiscoveryService? = null
    internal var deviceActivationService: DeviceActivationService? = null

    companion object {

        /**
         * This one instance is the one the lazy initializers below read from.
         */
        internal val shared = ServiceProvider()

        internal val lockService by lazy { LockService() }

        internal val engageUnlockCommandService by lazy { EngageUnlockCommandService() }

        internal val engageAuthTokenService by lazy { EngageAuthTokenService() }

        internal val brivoOnlineUnlockService by lazy { BrivoOnlineUnlockService() }

        internal val brivoBLEUnlockCommandService by lazy { BrivoBLEUnlockCommandService() }

        internal val dormaKabaDeviceRegistrationService by lazy { DormaKabaDeviceRegistrationService() }

        /**
         * Throws if shared.dormaKabaDeviceDiscoveryService is still null on first access. It
         * captures that service's legicManager once, so reassigning the field later does not
         * change the instance already built.
         */
        internal val dormaKabaDeviceActivationService by lazy {
            val discoveryService = ServiceProvider.shared.dormaKabaDeviceDiscoveryService!!
            val legicManager = discoveryService.legicManager
            DormaKabaDeviceActivationService(legicManager)
        }

        internal val chirpOnlineUnlockService by lazy { ChirpOnlineUnlockService() }

        /**
         * Has the same precondition for bleDeviceDiscoveryService, which is wrapped once and kept
         * for later accesses.
         */
        internal val deviceDiscoveryService by lazy {
            val bleDiscoveryService = ServiceProvider.shared.bleDeviceDiscoveryService!!
            DeviceDiscoveryService(bleDiscoveryService)
        }
    }
}
