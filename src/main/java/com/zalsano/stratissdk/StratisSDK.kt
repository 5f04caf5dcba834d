/*
 * Exposes a single SDK object that wires shared services, logging and mobile key handling for lock
 * access and discovery. Construction fills the process-wide ServiceProvider and configures the
 * Logger, so a later instance replaces the services an earlier one installed. Lock lists come from
 * a background lock-service call, while discovery results flow from the discovery service through
 * the inner listener adapter to the public discovery listener. Mobile key setup opens the
 * SecureStore and loads credential data, then advances a generate, retrieve and provision chain
 * driven by EventBus events that this object receives only after prepareMobileKeyService has
 * registered it.
 */
package com.zalsano.stratissdk

import android.content.Context
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.error.DeviceDiscoveryServiceError
import com.zalsano.stratissdk.error.ErrorAggregator
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.error.StratisErrorCode
import com.zalsano.stratissdk.listener.StratisDeviceAccessListener
import com.zalsano.stratissdk.listener.StratisDeviceDiscoveryListener
import com.zalsano.stratissdk.logger.LogLevel
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.DeviceDiscoveryServiceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.logger.logEvents.MobileKeyServiceEvent
import com.zalsano.stratissdk.logger.logEvents.StratisSDKEvent
import com.zalsano.stratissdk.model.Configuration
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.model.lock.StratisLockCollection
import com.zalsano.stratissdk.network.RequestBuilder
import com.zalsano.stratissdk.network.service.MobileKeyService
import com.zalsano.stratissdk.network.service.ServiceProvider
import com.zalsano.stratissdk.service.BLEPermissionService
import com.zalsano.stratissdk.service.activation.DeviceActivationService
import com.zalsano.stratissdk.service.discovery.BLEDeviceDiscoveryService
import com.zalsano.stratissdk.service.discovery.DeviceDiscoveryService
import com.zalsano.stratissdk.service.discovery.DiscoveryService
import com.zalsano.stratissdk.service.discovery.DiscoveryServiceListener
import com.zalsano.stratissdk.service.discovery.DormaKabaDeviceDiscoveryService
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Credential
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Identity
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.ReadRange
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.ServerIdentity
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatch
import com.zalsano.stratissdk.wavelynx.vendor.utilities.CredentialLatchType
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventDelegate
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventType
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the current token and property ID alongside the RequestBuilder that actually carries them,
 * so the setters below must update both to keep requests in step.
 */
class StratisSDK(context: Context, configuration: Configuration) {
    private var accessToken: String
    private var propertyID: String
    private val serverEnvironment: ServerEnvironment
    private val requestBuilder: RequestBuilder
    /**
     * Replaced as a whole on each successful fetchAccessibleDevices and left empty until then.
     */
    private var stratisLockCollection: StratisLockCollection

    private val errorAggregator: ErrorAggregator

    var deviceDiscoveryListener: StratisDeviceDiscoveryListener? = null
    var deviceAccessListener: StratisDeviceAccessListener? = null

    /**
     * Kept so stopDeviceDiscovery can reach the service started by the last
     * discoverActionableDevices call; it stays null until that call passes a non-empty list.
     */
    private var deviceDiscoveryService: DeviceDiscoveryService? = null

    init {
        this.accessToken = configuration.accessToken
        this.propertyID = configuration.propertyID
        this.serverEnvironment = configuration.serverEnvironment
        // The builder is created from the configuration values before anything is registered, so
        // every service placed in ServiceProvider below starts with these credentials.
        this.requestBuilder = RequestBuilder(this.serverEnvironment, this.accessToken, this.propertyID)
        this.stratisLockCollection = StratisLockCollection(mutableListOf())
        this.errorAggregator = ErrorAggregator()

        // One peripheral manager instance is shared between ServiceProvider and
        // DeviceActivationService, so both act on the same BLE peripheral state.
        val blePeripheralManager = BLEPeripheralManager(context)

        // ServiceProvider.shared is global, so constructing another StratisSDK overwrites every
        // service assigned here.
        ServiceProvider.shared.requestBuilder = this.requestBuilder
        ServiceProvider.shared.bleDeviceDiscoveryService = BLEDeviceDiscoveryService(context)
        ServiceProvider.shared.blePeripheralManager = blePeripheralManager
        ServiceProvider.shared.blePermissionService = BLEPermissionService(context)
        ServiceProvider.shared.dormaKabaDeviceDiscoveryService = DormaKabaDeviceDiscoveryService(context)
        ServiceProvider.shared.deviceActivationService = DeviceActivationService( blePeripheralManager, context)

        // Configure logger
        Logger.serverEnvironment = this.serverEnvironment
        // The consumer's metadata is copied into a mutable map, then propertyID is written last,
        // so a propertyID key inside loggingMetadata is overwritten by the configured value.
        Logger.metadata = configuration.loggingMetadata.toMutableMap()
        Logger.metadata["propertyID"] = configuration.propertyID
        Logger.enabled = configuration.remoteLoggingEnabled
        // The environment, metadata and enabled flag are set before start, and the initialization
        // event is logged only after start.
        Logger.start()

        Logger.info(StratisSDKEvent.SDKInitialized.value, this)
    }

    fun setAccessToken(token: String) {
        this.accessToken = token
        // Requests built after this call use the new token; the SDK keeps its own copy only as
        // state.
        requestBuilder.accessToken = token
        Logger.info(StratisSDKEvent.AccessTokenSet.value, this)
    }

    fun setPropertyID(propertyID: String) {
        val previousPropertyID = this.propertyID
        this.propertyID = propertyID
        requestBuilder.propertyID = propertyID
        // The logging metadata follows the new ID so later log entries carry it.
        Logger.metadata["propertyID"] = propertyID

        // The DormaKaba discovery service is unregistered whenever the property changes.
        ServiceProvider.shared.dormaKabaDeviceDiscoveryService?.unregister()

        Logger.info(StratisSDKEvent.PropertyIDSet.value, this, "PropertyID changed from: $previousPropertyID to $propertyID")
    }

    fun fetchAccessibleDevices() {
        // Runs in GlobalScope with no dispatcher given, so the listener callback is invoked off
        // the caller's thread, on a Dispatchers.Default worker.
        GlobalScope.launch {
            try {
                val lockService = ServiceProvider.lockService
                // The stored collection is replaced only when retrieveLocks returns; on a
                // NetworkError the previous collection is kept.
                stratisLockCollection = lockService.retrieveLocks()
                deviceAccessListener?.stratisDeviceAccessRequestCompleted(this@StratisSDK, stratisLockCollection.allLocks, null)
            } catch (e: NetworkError) {
                // A NetworkError is reported as an empty list plus the error mapped by
                // errorAggregator, so the listener always receives a list and never null.
                deviceAccessListener?.stratisDeviceAccessRequestCompleted(this@StratisSDK, listOf(), errorAggregator.mapToPublicError(e))
            }
        }
    }

    fun discoverActionableDevices(devices: Collection<StratisLock>) {
        // An empty collection is rejected before any discovery service is fetched, so
        // deviceDiscoveryService keeps whatever value it had.
        if (devices.isEmpty()) {
            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this, "No devices provided to discovery service")
            deviceDiscoveryListener?.stratisDiscoveryEncounteredError(
                    this, StratisError(
                    StratisErrorCode.EMPTY_DEVICE_LIST_PROVIDED,
                    "You must pass in a list of devices you want to discover"
                )
            )
            return
        }
        deviceDiscoveryService = ServiceProvider.deviceDiscoveryService
        // The adapter forwards service callbacks to deviceDiscoveryListener, which is read when
        // each callback fires, so replacing the public listener after this call still takes
        // effect.
        deviceDiscoveryService?.listener = DeviceDeviceDiscoveryListener(this)
        deviceDiscoveryService?.discoverDevices(devices)
    }

    fun stopDeviceDiscovery() {
        // Does nothing if discovery was never started with a non-empty list.
        this.deviceDiscoveryService?.stopDiscovery()
    }

    fun deinitialize() {
        ServiceProvider.shared.dormaKabaDeviceDiscoveryService?.unregister()

        // EventBus throws when a subscriber registers twice, so the guarded register and
        // unregister let deinitialize and prepareMobileKeyService each be called repeatedly; after
        // this no MobileKeyServiceEventDelegate events reach this instance.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    fun flushLogs() {
        Logger.flush()
    }

    // Logs an event on behalf of the SDK consumer
    fun logEvent(event: LogEvent, level: LogLevel, message: String?) {
        // A null message is logged as an empty string, and the SDK instance is recorded as the
        // source for every level.
        when (level) {
            LogLevel.Debug -> {
                Logger.debug(event, this, message ?: "")
            }
            LogLevel.Info -> {
                Logger.info(event, this, message ?: "")
            }
            LogLevel.Warn -> {
                Logger.warn(event, this, message ?: "")
            }
            LogLevel.Error -> {
                Logger.error(event, this, message ?: "")
            }
        }
    }

    /**
     * Registers for mobile key events, installs a fresh MobileKeyService, opens the SecureStore
     * with the PIN and loads identity, credential, read range and server identity into memory,
     * returning true once these steps finish.
     */
    private fun prepareMobileKeyService(context: Context, pin: String): Boolean {
        // Register EventBus if not already registered
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registration must come before any key operation starts, or the events that drive the
            // generate, retrieve and provision chain would be missed.
            EventBus.getDefault().register(this)
        }

        ServiceProvider.shared.mobileKeyService = MobileKeyService(context)
        val pinArray = pin.toByteArray()


        SecureStore.apply {
            // A missing store is created and unlocked; an existing store is unlocked, and if
            // validation fails it is cleared, the credential is deleted and the store is rebuilt
            // from the PIN bytes.
            if (!exists(context)) {
                // Initialize Locker
                initializeStore(context, pinArray)
                Logger.info(MobileKeyServiceEvent.Initiated.value, this@StratisSDK)

                // Unlock right after init, with a fresh copy of the PIN
                unlock(context, pin.toByteArray())
            } else {
                unlock(context, pin.toByteArray())

                if (validate(context) == false) {
                    // Store failed validation: reset it
                    clear(context)
                    Credential.delete(context)
                    initializeStore(context, pinArray)
                }
            }
        }

        // Load Credential
        Identity.loadup(context)
        Credential.loadup(context)
        ReadRange.load(context)
        ServerIdentity.loadup(context)

        return true
    }

    fun registerMobileKey(context: Context, pin: String) {
        if (prepareMobileKeyService(context, pin) == false) return

        // A missing credential, or one whose cardDisplay is empty, starts generation; the
        // Generated, Retrieved and Provisioned events then continue the chain in
        // onMobileKeyEventDelegate.
        if (!Credential.exists() || Credential.cardDisplay.isEmpty()) {
            // Get Credential
            GlobalScope.launch {
                ServiceProvider.shared.mobileKeyService?.generateMobileKey()
            }
        } else {

            // A credential already on the device only needs provisioning if the latch says it has
            // not been provisioned; otherwise the provisioned latch is set directly.
            CredentialLatch.set(CredentialLatchType.CREDENTIAL_LOADED, true)
            if (CredentialLatch.credentialProvisioned == false) {
                // Provision Credential
                GlobalScope.launch {
                    ServiceProvider.shared.mobileKeyService?.provisionMobileKey()
                }
            } else {
                CredentialLatch.set(CredentialLatchType.CREDENTIAL_PROVISIONED, true)
            }
        }
    }

    /*
     * Prepares the mobile key service and sets all credential latches without starting the service
     */
    fun readyToStartMobileKeyService(context: Context, pin: String): Boolean {
        // Performs the same preparation and latch setting as startMobileKeyService but never calls
        // startMobileKeyService, so the caller decides when scanning begins.
        if (!prepareMobileKeyService(context, pin)) return false

        if (ServiceProvider.shared.mobileKeyService === null) ServiceProvider.shared.mobileKeyService = MobileKeyService(context)

        // Each latch is forced to true here whatever the actual credential, BLE or permission
        // state is; latches already true are left untouched.
        if (CredentialLatch.credentialLoaded == false) {
            CredentialLatch.set(CredentialLatchType.CREDENTIAL_LOADED, true)
        }

        if (CredentialLatch.credentialProvisioned == false) {
            CredentialLatch.set(CredentialLatchType.CREDENTIAL_PROVISIONED, true)
        }

        if (CredentialLatch.bleIsOn == false) {
            CredentialLatch.set(CredentialLatchType.BLE, true)
        }

        if (CredentialLatch.permissionActive == false) {
            CredentialLatch.set(CredentialLatchType.PERMISSION, true)
        }

        return true
    }

    fun startMobileKeyService(context: Context, pin: String) {
        if (!prepareMobileKeyService(context, pin)) return

        // Same latch sequence as readyToStartMobileKeyService, and the service is started only
        // after all four latches are true.
        if (ServiceProvider.shared.mobileKeyService === null) ServiceProvider.shared.mobileKeyService = MobileKeyService(context)

        if (CredentialLatch.credentialLoaded == false) {
            CredentialLatch.set(CredentialLatchType.CREDENTIAL_LOADED, true)
        }

        if (CredentialLatch.credentialProvisioned == false) {
            CredentialLatch.set(CredentialLatchType.CREDENTIAL_PROVISIONED, true)
        }

        if (CredentialLatch.bleIsOn == false) {
            CredentialLatch.set(CredentialLatchType.BLE, true)
        }

        if (CredentialLatch.permissionActive == false) {
            CredentialLatch.set(CredentialLatchType.PERMISSION, true)
        }


        // Start MobileKeyService
        ServiceProvider.shared.mobileKeyService?.startMobileKeyService()
    }

    fun enableMobileKeyNfcService() {
        // Uses whichever MobileKeyService was last installed in ServiceProvider, and does nothing
        // while none exists.
        ServiceProvider.shared.mobileKeyService?.startMobileKeyNfcService()
    }

    fun stopMobileKeyNfcService() {
        ServiceProvider.shared.mobileKeyService?.stopMobileKeyNfcService()
    }

    fun clearMobileKeyCredential(context: Context) {
        // Clears the store and deletes the stored credential, so the next registerMobileKey finds
        // no credential and takes the generation path.
        SecureStore.clear(context)
        Credential.delete(context)
    }

    /**
     * Delivered on the Android main thread, and only while this instance is registered with the
     * default EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMobileKeyEventDelegate(event: MobileKeyServiceEventDelegate) {
        when (event.type) {
            MobileKeyServiceEventType.MobileKeyServiceError -> {
                // Error events must carry a message, since a null message fails the non-null
                // assertion here.
                Logger.error(MobileKeyServiceEvent.Error.value, this, event.message!!)
            }
            MobileKeyServiceEventType.MobileKeyServiceStopped -> {
                Logger.info(MobileKeyServiceEvent.StoppedScanning.value, this, "Stopped Scanning for Readers")
            }
            MobileKeyServiceEventType.MobileKeyServiceRunning -> {
                Logger.info(MobileKeyServiceEvent.Scanning.value, this, "Scanning for Readers")
            }
            MobileKeyServiceEventType.MobileKeyServiceGenerated -> {
                Logger.info(MobileKeyServiceEvent.MobileKeyGenerated.value, this)
                // Generation is followed by retrieval in the background; retrieval then sets the
                // loaded latch and starts provisioning, and the provisioned latch is set only when
                // provisioning reports success.
                GlobalScope.launch {
                    ServiceProvider.shared.mobileKeyService?.retrieveMobileKey()
                }
            }
            MobileKeyServiceEventType.MobileKeyServiceRetrieved -> {
                Logger.info(MobileKeyServiceEvent.MobileKeyRetrieved.value, this)
                CredentialLatch.set(CredentialLatchType.CREDENTIAL_LOADED, true)

                GlobalScope.launch {
                    ServiceProvider.shared.mobileKeyService?.provisionMobileKey()
                }
            }
            MobileKeyServiceEventType.MobileKeyServiceProvisioned -> {
                Logger.info(MobileKeyServiceEvent.MobileKeyProvisioned.value, this)
                CredentialLatch.set(CredentialLatchType.CREDENTIAL_PROVISIONED, true)
            }
            else -> {}
        }
    }

    /**
     * Inner class, so it reads the outer SDK's current deviceDiscoveryListener and
     * errorAggregator; stratisSDK is the instance passed to public callbacks.
     */
    internal inner class DeviceDeviceDiscoveryListener(private val stratisSDK: StratisSDK) : DiscoveryServiceListener {

        override fun deviceDiscoveryServiceDiscoveredDevices(
            discoveryService: DiscoveryService,
            devices: Collection<StratisLock>
        ) {
            // Logs device names joined with the default ", " separator, so locks named A and B log
            // as "A, B"; the logging source is this adapter, not the SDK.
            Logger.info(
                DeviceDiscoveryServiceEvent.DevicesDiscovered.value,
                this,
                devices.joinToString {
                    it.name
                }
            )
            deviceDiscoveryListener?.stratisDiscoveredDevices(stratisSDK, devices)
        }

        override fun deviceDiscoveryEncounteredError(
            discoveryService: DiscoveryService,
            error: DeviceDiscoveryServiceError
        ) {
            Logger.error(DeviceDiscoveryServiceEvent.Error.value, this, error.message ?: "")
            // Internal discovery errors are converted by errorAggregator before the public
            // listener sees them, and a null message is logged as an empty string.
            deviceDiscoveryListener?.stratisDiscoveryEncounteredError(
                stratisSDK, errorAggregator.mapToPublicError(error)
            )
        }

        override fun deviceDiscoveryServiceUpdatedRSSI(
            discoveryService: DiscoveryService,
            devices: Collection<StratisLock>
        ) {
            // RSSI updates are forwarded without logging, presumably because they can fire often.
            deviceDiscoveryListener?.stratisDiscoveryUpdatedRSSI(stratisSDK, devices)
        }

        override fun deviceDiscoveryServiceDevicesOutOfRange(
            discoveryService: DiscoveryService,
            devices: Collection<StratisLock>
        ) {
            // Out-of-range devices are logged by name in the same joined format before the
            // listener is told.
            Logger.info(
                DeviceDiscoveryServiceEvent.DevicesOutOfRange.value,
                this,
                devices.joinToString {
                    it.name
                }
            )
            deviceDiscoveryListener?.stratisDiscoveryDevicesOutOfRange(stratisSDK, devices)
        }
    }
}
