package com.zalsano.stratissdk.service.discovery

import android.content.Context

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListenerV2
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.RfInterface
import com.zalsano.stratissdk.error.DormaKabaDiscoveryError
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.DormaKabaDeviceDiscoveryEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.DormaKabaLock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.network.service.ServiceProvider

import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val PREFS_NAME = "com.zalsano.stratissdk.dormakaba"
private const val DEVICE_UUID = "device_uuid"
private const val REGISTERED_PROPERTY_ID = "registered_property_id"

/**
 * Makes DormaKaba locks actionable. Setup registers this device with the Stratis backend and, with
 * the token it hands out, with the LEGIC backend, and has a mobile key created for it; discovery
 * then synchronizes the neon files deployed to it. Each lock gets the neon file whose display name is
 * the lock's name (its room).
 */
internal class DormaKabaDeviceDiscoveryService(context: Context) : DiscoveryService,
    LegicNeonFileEventListenerV2 {

    internal val legicManager: LegicMobileSdkManager = LegicMobileSdkManager.getInstance(context)
    internal var discoveryListener: DiscoveryServiceListener? = null

    @Volatile
    private var setupState = LegicSetupState.NOT_STARTED
    @Volatile
    private var discoveryState = LegicDiscoveryState.NOT_STARTED
    private var setupJob: Job? = null

    /**
     * Replaced on each discoverDevices call; a running synchronization gives files to this batch.
     */
    private var dormaKabaLocks: List<DormaKabaLock> = listOf()

    /**
     * Keeps the device UUID and the property this device was registered under, so unregister
     * drops that registration even after the property ID has changed.
     */
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Identifies this device to the backends, kept across launches.
     */
    private val deviceUUID: String = preferences.getString(DEVICE_UUID, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(DEVICE_UUID, it).apply() }

    /**
     * Runs the registration in the background: listens for the LEGIC manager's file events and,
     * when this device is not registered with the LEGIC backend, registers it with the Stratis
     * backend, registers with LEGIC under the token it hands out, and has a mobile key created.
     */
    internal fun setup() {
        if (setupState == LegicSetupState.IN_PROGRESS) return
        if (setupState == LegicSetupState.SUCCEEDED && legicManager.isRegisteredToBackend) return
        setupState = LegicSetupState.IN_PROGRESS
        Logger.info(DormaKabaDeviceDiscoveryEvent.Initializing.value, this)
        setupJob = GlobalScope.launch {
            try {
                legicManager.registerForFileEvents(this@DormaKabaDeviceDiscoveryService)
                Logger.info(DormaKabaDeviceDiscoveryEvent.LegicManagerStarted.value, this@DormaKabaDeviceDiscoveryService)
                Logger.info(
                    DormaKabaDeviceDiscoveryEvent.RfInterfaceSupport.value,
                    this@DormaKabaDeviceDiscoveryService,
                    "BLE supported: ${legicManager.isRfInterfaceSupported(RfInterface.BLE)}"
                )
                if (!legicManager.isRegisteredToBackend) {
                    val registrationService = ServiceProvider.dormaKabaDeviceRegistrationService
                    val propertyID = ServiceProvider.shared.requestBuilder.propertyID
                    registrationService.registerDormaKabaDevice(deviceUUID)
                    preferences.edit().putString(REGISTERED_PROPERTY_ID, propertyID).apply()
                    val token = registrationService.getRegistrationToken(deviceUUID)
                    Logger.info(DormaKabaDeviceDiscoveryEvent.RegistrationTokenReceived.value, this@DormaKabaDeviceDiscoveryService)
                    legicManager.registerToBackend(token)
                    registrationService.createMobileKey(deviceUUID)
                }
                setupState = LegicSetupState.SUCCEEDED
            } catch (e: Exception) {
                setupState = LegicSetupState.FAILED
                reportFailure("LEGIC setup failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Locks whose file is already on this device are actionable when this returns. Once setup has
     * succeeded, the files deployed to this device are synchronized in the background, and the
     * locks they make actionable are reported to discoveryListener.
     */
    override fun discoverDevices(devices: Collection<StratisLock>) {
        dormaKabaLocks = devices.filterIsInstance<DormaKabaLock>()
        assignNeonFiles()
        if (discoveryState == LegicDiscoveryState.IN_PROGRESS) return
        discoveryState = LegicDiscoveryState.IN_PROGRESS
        val setup = setupJob

        GlobalScope.launch {
            setup?.join()
            // A failed setup has already been reported.
            if (setupState != LegicSetupState.SUCCEEDED) {
                discoveryState = LegicDiscoveryState.FAILED
                return@launch
            }
            try {
                Logger.info(DormaKabaDeviceDiscoveryEvent.BackendSyncStarted.value, this@DormaKabaDeviceDiscoveryService)
                legicManager.synchronizeWithBackend()
                Logger.info(
                    DormaKabaDeviceDiscoveryEvent.BackendSyncDone.value,
                    this@DormaKabaDeviceDiscoveryService,
                    "${legicManager.neonFiles.size} neon files on this device"
                )
                discoveryState = LegicDiscoveryState.SUCCEEDED
                val madeActionable = assignNeonFiles()
                if (madeActionable.isNotEmpty()) {
                    discoveryListener?.deviceDiscoveryServiceDiscoveredDevices(this@DormaKabaDeviceDiscoveryService, madeActionable)
                }
            } catch (e: Exception) {
                discoveryState = LegicDiscoveryState.FAILED
                reportFailure("DormaKaba discovery failed: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Drops this device's registration with LEGIC and on the Stratis backend; its locks lose their
     * neon files.
     */
    internal fun unregister() {
        val propertyID = preferences.getString(REGISTERED_PROPERTY_ID, null) ?: return
        preferences.edit().remove(REGISTERED_PROPERTY_ID).apply()
        legicManager.unregisterFromBackend()
        setupState = LegicSetupState.NOT_STARTED
        dormaKabaLocks.forEach { it.neonFile = null }
        GlobalScope.launch {
            Logger.info(DormaKabaDeviceDiscoveryEvent.UnregisterStarted.value, this@DormaKabaDeviceDiscoveryService)
            try {
                ServiceProvider.dormaKabaDeviceRegistrationService.unregisterDormaKabaDevice(deviceUUID, propertyID)
                Logger.info(DormaKabaDeviceDiscoveryEvent.UnregisterDone.value, this@DormaKabaDeviceDiscoveryService)
            } catch (e: Exception) {
                Logger.error(DormaKabaDeviceDiscoveryEvent.Failure.value, this@DormaKabaDeviceDiscoveryService, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Gives each lock the neon file named after it and returns the locks this made actionable.
     */
    private fun assignNeonFiles(): List<DormaKabaLock> {
        val files = legicManager.neonFiles.toList()
        return dormaKabaLocks.filter { lock ->
            val wasActionable = lock.isActionable
            lock.neonFile = files.firstOrNull { it.displayName == lock.name }
            lock.neonFile?.let {
                Logger.info(LogEvent.builder(DormaKabaDeviceDiscoveryEvent.NeonFileInfo.value, lock), this, "Neon file: $it")
            }
            !wasActionable && lock.isActionable
        }
    }

    private fun reportFailure(message: String) {
        Logger.error(DormaKabaDeviceDiscoveryEvent.Failure.value, this, message)
        discoveryListener?.deviceDiscoveryEncounteredError(this, DormaKabaDiscoveryError(message))
    }

    override fun backendFileChangedEvent(file: LegicNeonFile) {
        Logger.info(DormaKabaDeviceDiscoveryEvent.BackendFileChangedEvent.value, this, "File changed -> file $file")
    }
}
