/*
 * Bridges a Stratis lock SDK and an optional Chirp discovery service to React Native, so that
 * JavaScript can fetch, discover and activate locks and manage a mobile key credential. JavaScript
 * must call initSDK first; until then `sdk` is null and most methods do nothing. A successful
 * fetch stores the lock list that discovery, Chirp discovery and activation then read. Callbacks
 * from the SDK, from the locks and from the Chirp service, and mobile key events from EventBus,
 * are re-emitted as named events on the React device event emitter. The `isActivating` flag, set
 * by activateDevice and cleared by activation events, drops discovery and RSSI events while an
 * activation runs.
 */
package com.zalsano.mobile.stratissdkbridge

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.zalsano.mobile.chirp.ChirpDeviceDiscoveryService
import com.zalsano.mobile.chirp.ChirpDiscoveryServiceListener
import com.zalsano.mobile.chirp.StratisMobileKeyBleService
import com.zalsano.stratissdk.StratisSDK
import com.zalsano.stratissdk.constants.ServerEnvironment
import com.zalsano.stratissdk.constants.UnlockTechnology
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.listener.StratisDeviceAccessListener
import com.zalsano.stratissdk.listener.StratisDeviceActivationListener
import com.zalsano.stratissdk.listener.StratisDeviceDiscoveryListener
import com.zalsano.stratissdk.model.Configuration
import com.zalsano.stratissdk.model.lock.BLELock
import com.zalsano.stratissdk.model.lock.ChirpLock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventDelegate
import com.zalsano.stratissdk.wavelynx.vendor.utilities.MobileKeyServiceEventType
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One instance acts as every listener type, so the SDK, each activated lock and the Chirp service
 * all call back into this module and share its state.
 */
class StratisSDKBridgeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener, StratisDeviceAccessListener,
    StratisDeviceDiscoveryListener, StratisDeviceActivationListener, ChirpDiscoveryServiceListener {

    // STRATIS SDK
    private var sdk: StratisSDK? = null

    // ACCESSIBLE DEVICES
    private var accessibleDevices: Collection<StratisLock> = ArrayList()

    // EVENT EMITTERS
    private var eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    // ACTIVATION
    private var isActivating = false

    // CHIRP
    private var chirpDeviceDiscoveryService: ChirpDeviceDiscoveryService? = null
    /**
     * Recomputed on each read from the current accessibleDevices; for example, three fetched locks
     * of which one is a ChirpLock give a one-element list, and before any successful fetch the
     * result is empty.
     */
    private val chirpLocks: Collection<ChirpLock>
        get() = accessibleDevices.filterIsInstance<ChirpLock>()

    // MOBILE KEY SERVICE
    private var serviceIntent: Intent? = null

    init {
        // Registering here makes onHostDestroy run, which stops the mobile key service and
        // unregisters from EventBus.
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        // JavaScript reaches this module under this name.
        return "StratisSDKBridge"
    }

    //region INIT

    // region Called by React Native

    @ReactMethod
    @Throws(LegicMobileSdkException::class)
    fun initSDK(configuration: ReadableMap) {
        // getString yields null for an absent key; a null environment falls back to "PROD", but a
        // name that is not a ServerEnvironment constant makes valueOf throw.
        val sdkServerEnvironment = configuration.getString("serverEnvironment")
        val accessToken = configuration.getString("accessToken")
        val propertyID = configuration.getString("propertyID")
        val isRemoteLoggingEnabled = configuration.getBoolean("remoteLoggingEnabled")

        // The `!!` makes loggingMetadata required, so a missing map throws. device_arch holds the
        // ABI list's string form, shaped like "[arm64-v8a, armeabi-v7a]".
        val propertyLoggingMetadata = configuration.getMap("loggingMetadata")!!.toHashMap()
        propertyLoggingMetadata["device_arch"] = getSupportedAbis().toString()

        // propertyIntegrations is also required; only its "chirp" key is read below.
        val propertyIntegrations = configuration.getMap("propertyIntegrations")!!.toHashMap()

        val serverEnvironment = ServerEnvironment.valueOf(sdkServerEnvironment ?: "PROD")

        // accessToken and propertyID must be present; a missing value throws here before any SDK
        // is built.
        val sdkConfiguration = Configuration(
            serverEnvironment,
            accessToken!!,
            isRemoteLoggingEnabled,
            propertyLoggingMetadata,
            propertyID!!,
        )

        // A repeat call replaces the SDK instance; deinitialize later acts only on the instance
        // held at that time.
        sdk = StratisSDK(reactContext.applicationContext, sdkConfiguration)

        // CHIRP
        if (propertyIntegrations.containsKey("chirp")) {
            // The cast needs a Boolean value, and any other type throws. When the flag is false or
            // the key is absent, chirpDeviceDiscoveryService keeps whatever value it had before.
            val useChirp = propertyIntegrations["chirp"] as Boolean
            if (useChirp) {
                chirpDeviceDiscoveryService =
                    ChirpDeviceDiscoveryService(sdk!!, reactContext.applicationContext)

                // Routes Chirp discovery callbacks to the deviceDiscoveryService* handlers below.
                chirpDeviceDiscoveryService?.listener = this
            }
        }
    }

    @ReactMethod
    fun setAccessToken(accessToken: String) {
        // Does nothing before initSDK.
        sdk?.setAccessToken(accessToken)
    }

    @ReactMethod
    fun fetchAccessibleDevices() {
        sdk?.apply {
            // The listener is set before the fetch so the result reaches
            // stratisDeviceAccessRequestCompleted, which stores the list and emits Success or
            // Failed. Started is emitted only after the fetch call has returned.
            this.deviceAccessListener = this@StratisSDKBridgeModule
            this.fetchAccessibleDevices()

            getEventEmitter().emit("FetchAccessibleDevices.Started", null)
        }
    }

    // endregion

    @ReactMethod
    fun discoverActionableDevices() {
        // Runs in a GlobalScope coroutine rather than on the calling thread. It reads
        // accessibleDevices when it runs, so discovery before a successful fetch receives an empty
        // collection. Chirp discovery runs only if initSDK created the service.
        GlobalScope.launch {
            sdk?.apply {
                this.deviceDiscoveryListener = this@StratisSDKBridgeModule
                this.discoverActionableDevices(accessibleDevices)

                chirpDeviceDiscoveryService?.discoverDevices(chirpLocks)
            }
        }
    }

    @ReactMethod
    fun stopDeviceDiscovery() {
        // Only the SDK's discovery is stopped here; the Chirp service gets no stop call from this
        // module.
        sdk?.stopDeviceDiscovery()
    }

    @ReactMethod
    @Throws(LegicMobileSdkException::class)
    fun activateDevice(deviceId: String) {
        // The last device with a matching identifier wins
        var lock: StratisLock? = null
        accessibleDevices.forEach {
            if (it.identifier == deviceId) {
                lock = it
            }
        }

        // When no identifier matches, nothing runs and no event reaches JavaScript.
        lock?.let {
            // Set before activate() so discovery events are suppressed from this point. A COMPLETE
            // or DEACTIVATED event clears it, and so does activate() throwing.
            isActivating = true
            it.listener = this
            try {
                it.activate()
            } catch (e: Exception) {
                isActivating = false
                throw e
            }
        }
    }

    @ReactMethod
    fun flushLogs() {
        // Does nothing before initSDK.
        sdk?.flushLogs()
    }

    // region Mobile Key

    @ReactMethod
    @Throws(
        IOException::class,
        ClassNotFoundException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Subscribes before registering, so events posted during registration reach
     * onMobileKeyEventDelegate. The isRegistered check is needed because EventBus throws when the
     * same subscriber registers twice.
     */
    fun registerMobileKey(pin: String) {
        if (sdk != null) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }

            sdk?.registerMobileKey(reactContext.applicationContext, pin)
        }
    }

    @ReactMethod
    @Throws(
        IOException::class,
        ClassNotFoundException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )

    /**
     * Follows the same EventBus registration rule as registerMobileKey. The service starts only
     * when readyToStartMobileKeyService returns true; otherwise nothing happens and no event is
     * emitted from here.
     */
    fun startMobileKeyService(pin: String) {

        if (sdk != null) {

            if (!EventBus.getDefault().isRegistered(this)) {

                EventBus.getDefault().register(this)

            }

            if (sdk!!.readyToStartMobileKeyService(reactContext.applicationContext, pin)) {
                sdk!!.enableMobileKeyNfcService()

                // The intent is kept so stopMobileKeyService and onHostDestroy can stop this same
                // service.
                serviceIntent = Intent(
                    reactContext.applicationContext,
                    StratisMobileKeyBleService::class.java
                )

                reactContext.applicationContext.startService(serviceIntent)
            }

        }

    }

    /**
     * The background service is stopped only when it reports running and this module instance has
     * stored an intent from startMobileKeyService.
     */
    @ReactMethod
    fun stopMobileKeyService() {
        // Stop the NFC Scanner listener
        sdk?.stopMobileKeyNfcService()

        // Stop our Android background service
        if (StratisMobileKeyBleService.isRunning)
            serviceIntent?.let { reactContext.applicationContext.stopService(it) }
    }

    @ReactMethod
    fun clearMobileKeyCredential() {
        // Does nothing before initSDK.
        sdk?.clearMobileKeyCredential(reactContext.applicationContext)
    }

    @ReactMethod
    @Throws(LegicMobileSdkException::class)
    fun deinitialize() {
        // Inside apply, `this` is the SDK, so the EventBus calls need the labelled module
        // reference. The `sdk` field, accessibleDevices and the Chirp service are not reset here.
        sdk?.apply {
            deinitialize()

            if (EventBus.getDefault().isRegistered(this@StratisSDKBridgeModule)) {
                EventBus.getDefault().unregister(this@StratisSDKBridgeModule)
            }
        }
    }

    // endregion

    // endregion

    //region DeviceDiscoveryListener

    override fun stratisDiscoveredDevices(
        stratisSDK: StratisSDK,
        devices: Collection<StratisLock>
    ) {
        // Dropped while an activation is in progress; the same guard appears in the RSSI,
        // out-of-range and Chirp handlers.
        if (isActivating) {
            return
        }

        getEventEmitter()
            .emit("DeviceDiscovery.DiscoveredDevices", mapDeviceToJSON(devices))
    }

    override fun stratisDiscoveryUpdatedRSSI(stratisSDK: StratisSDK, devices: Collection<StratisLock>) {
        if (isActivating) {
            return
        }

        getEventEmitter()
            .emit("DeviceDiscovery.UpdatedRSSI", mapDeviceToJSON(devices))
    }

    override fun stratisDiscoveryDevicesOutOfRange(
        stratisSDK: StratisSDK,
        devices: Collection<StratisLock>
    ) {
        if (isActivating) {
            return
        }

        getEventEmitter()
            .emit("DeviceDiscovery.DevicesOutOfRange", mapDeviceToJSON(devices))
    }

    /**
     * Errors are not gated by isActivating; the payload is the bare error code as a string.
     */
    override fun stratisDiscoveryEncounteredError(stratisSDK: StratisSDK, error: StratisError) {
        getEventEmitter()
            .emit("DeviceDiscovery.Error", error.code.toString())
    }

    /**
     * Completion produces no JavaScript event.
     */
    override fun stratisDiscoveryCompleted(stratisSDK: StratisSDK) {
        // no-op
    }

    //endregion

    //region Device Activation Listener

    override fun stratisDeviceActivationDidPostEvent(
        device: StratisLock,
        event: DeviceActivationEvent,
        error: StratisError?
    ) {
        // STARTED and PRESENT_DEVICE_TO_LOCK send only the device id. Any event not listed here is
        // ignored.
        when (event) {
            DeviceActivationEvent.STARTED ->
                getEventEmitter()
                    .emit(
                        "DeviceActivation.ActivationStarted",
                        buildDeviceActivationResponse(device.identifier)
                    )

            DeviceActivationEvent.PRESENT_DEVICE_TO_LOCK ->
                getEventEmitter()
                    .emit(
                        "DeviceActivation.PresentActivationInstructions",
                        buildDeviceActivationResponse(device.identifier)
                    )

            // Clearing the flag lets discovery events flow again. The payload carries either an
            // error code or a success message, e.g. {deviceId: "A1", message:
            // "ACTIVATION_SUCCESS"} or {deviceId: "A1", error: "<code>"}.
            DeviceActivationEvent.COMPLETE -> {
                isActivating = false

                val map = buildDeviceActivationResponse(device.identifier)

                if (error != null) {
                    map.putString("error", error.code.toString())
                } else {
                    map.putString("message", "ACTIVATION_SUCCESS")
                }

                getEventEmitter()
                    .emit("DeviceActivation.ActivationComplete", map)
            }

            // Also clears the activation flag, but it reports under a DeviceDeactivation event
            // name with DEACTIVATION_COMPLETE as the success message.
            DeviceActivationEvent.DEACTIVATED -> {
                isActivating = false

                val map = buildDeviceActivationResponse(device.identifier)

                if (error != null) {
                    map.putString("error", error.code.toString())
                } else {
                    map.putString("message", "DEACTIVATION_COMPLETE")
                }

                getEventEmitter()
                    .emit("DeviceDeactivation.DeactivationComplete", map)
            }
            else -> {}
        }
    }

    //endregion

    //region Chirp Device Discovery Service Listener

    override fun deviceDiscoveryServiceDiscoveredDevices(
        discoveryService: ChirpDeviceDiscoveryService,
        devices: Collection<ChirpLock>
    ) {
        // Chirp results use the same event names as the SDK's discovery, so JavaScript receives a
        // single stream of discovered devices.
        if (isActivating) {
            return
        }

        getEventEmitter()
            .emit("DeviceDiscovery.DiscoveredDevices", mapDeviceToJSON(devices))
    }

    override fun deviceDiscoveryServiceUpdatedRSSI(
        discoveryService: ChirpDeviceDiscoveryService,
        devices: Collection<ChirpLock>
    ) {
        if (isActivating) {
            return
        }

        getEventEmitter()
            .emit("DeviceDiscovery.UpdatedRSSI", mapDeviceToJSON(devices))
    }

    override fun deviceDiscoveryEncounteredError(
        discoveryService: ChirpDeviceDiscoveryService,
        error: StratisError
    ) {
        // Chirp errors get their own event name and, like SDK discovery errors, are sent even
        // during activation.
        getEventEmitter()
            .emit("ChirpDeviceDiscoveryServiceEvent.Error", error.code.toString())
    }

    //endregion

    //region Mobile Key Service Subscriber
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMobileKeyEventDelegate(event: MobileKeyServiceEventDelegate) {

        // ThreadMode.MAIN delivers these events on the main thread. Generated, Provisioned and
        // Retrieved send no payload, and any other event type is ignored.
        when (event.type) {

            MobileKeyServiceEventType.MobileKeyServiceGenerated -> {
                getEventEmitter()
                    .emit("MobileKeyActivation.Generated", null)
            }

            MobileKeyServiceEventType.MobileKeyServiceProvisioned -> {
                getEventEmitter()
                    .emit("MobileKeyActivation.Provisioned", null)
            }

            MobileKeyServiceEventType.MobileKeyServiceRetrieved -> {
                getEventEmitter()
                    .emit("MobileKeyActivation.Retrieved", null)
            }


            MobileKeyServiceEventType.MobileKeyServiceNearbyReaders -> {
                val eventParams = Arguments.createMap()

                // The reader identifiers are sent as their string form, not as an array.
                eventParams.putString(
                    "rIdentifiers",
                    event.rIdentifiers.toString()
                )

                getEventEmitter()
                    .emit("ReadersDiscovery.Nearby", eventParams)
            }

            MobileKeyServiceEventType.MobileKeyServiceError -> {
                val eventParams = Arguments.createMap()

                eventParams.putString("debugMessage", event.message)

                getEventEmitter()
                    .emit("MobileKeyActivation.Error", eventParams)
            }

            else -> {}

        }
    }

    // endregion

    //region Private methods

    // region Accessible Devices Listener

    override fun stratisDeviceAccessRequestCompleted(
        stratisSDK: StratisSDK,
        devices: Collection<StratisLock>,
        error: StratisError?
    ) {
        // On failure the event carries debugMessage and code, and accessibleDevices keeps its
        // previous list.
        if (error != null) {

            val eventParams = Arguments.createMap()

            eventParams.putString("debugMessage", error.debugMessage)
            eventParams.putString("code", error.code.toString())

            getEventEmitter()
                .emit("FetchAccessibleDevices.Failed", eventParams)

            return

        }

        // This replaces the list that discoverActionableDevices, activateDevice and chirpLocks all
        // read.
        accessibleDevices = devices

        getEventEmitter()
            .emit("FetchAccessibleDevices.Success", mapDeviceToJSON(accessibleDevices))
    }

    //endregion

    // region Lifecycle

    override fun onHostPause() {
        // no-op
    }

    override fun onHostResume() {
        // no-op
    }

    // Called when the application is destroyed
    override fun onHostDestroy() {
        // If our service is running then stop while application is closed
        if (StratisMobileKeyBleService.isRunning)
            // Stops the service only when it reports running and an intent from
            // startMobileKeyService exists.
            serviceIntent?.let { reactContext.applicationContext.stopService(it) }

        // The closed host's module takes no more mobile key events; registerMobileKey and
        // startMobileKeyService register again.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    // endregion

    // region Helpers

    private fun getEventEmitter(): DeviceEventManagerModule.RCTDeviceEventEmitter {
        // Looked up once and cached, so every emit uses the first emitter obtained from this
        // context.
        if (eventEmitter == null) {
            eventEmitter = reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        }

        return eventEmitter!!
    }

    /**
     * Each lock becomes a map with id, name, model and unlock_technology. rssi is added only for a
     * BLELock with a non-null value, and is_available only for a ChirpLock. An example is [{id:
     * "A1", name: "Door", model: "M", unlock_technology: "chirp", is_available: true}].
     */
    private fun mapDeviceToJSON(
        devices: Collection<StratisLock>
    ): WritableArray {
        val payload = Arguments.createArray()

        devices.forEach {
            val device = Arguments.createMap()

            device.putString("id", it.identifier)
            device.putString("name", it.name)
            device.putString("model", it.model)
            device.putString("unlock_technology", mapUnlockTechnology(it.unlockTechnology))

            if (it is BLELock) {
                if (it.rssi != null) {
                    device.putDouble("rssi", it.rssi!!.toDouble())
                }
            }

            if (it is ChirpLock) {
                device.putBoolean("is_available", it.isAvailable)
            }

            payload.pushMap(device)
        }

        return payload
    }

    /**
     * Pushes each Int in array order into a new WritableArray.
     */
    private fun convertArrayToWritableArray(array: Array<Int>): WritableArray {
        val writableArray = Arguments.createArray()
        for (element in array) {
            writableArray.pushInt(element)
        }
        return writableArray
    }

    /**
     * The when has no else branch, so a new UnlockTechnology constant fails compilation until it
     * is given a string here.
     */
    private fun mapUnlockTechnology(unlockTechnology: UnlockTechnology): String {
        return when (unlockTechnology) {
            UnlockTechnology.ENGAGE_BLE -> "engageBLE"
            UnlockTechnology.DORMAKABA_BLE -> "dormaKabaBLE"
            UnlockTechnology.BRIVO_ONLINE -> "brivoOnline"
            UnlockTechnology.BRIVO_BLE -> "brivoBLE"
            UnlockTechnology.SALTO_BLE -> "saltoBLE"
            UnlockTechnology.CHIRP -> "chirp"
        }
    }

    /**
     * All activation and deactivation payloads start from this map, and the handlers above add
     * either message or error to it.
     */
    private fun buildDeviceActivationResponse(deviceId: String): WritableMap {
        val response = Arguments.createMap()
        response.putString("deviceId", deviceId)
        return response
    }

    // Device architecture, sent with the logging metadata
    private fun getSupportedAbis(): ArrayList<Any?> {
        // The list is built as a WritableNativeArray and returned as a plain ArrayList. Before
        // Lollipop, only the single CPU_ABI is reported.
        val array = WritableNativeArray()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val abiList = Build.SUPPORTED_ABIS
            for (abi in abiList) {
                array.pushString(abi)
            }
        } else {
            array.pushString(Build.CPU_ABI)
        }
        return array.toArrayList()
    }

    // endregion

    // region Settings

    @ReactMethod
    fun openBLESettings() {
        // The flag is needed because the activity is started from an application context rather
        // than from an Activity.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Ensure there's an app that can handle this intent
        if (intent.resolveActivity(reactContext.packageManager) != null) {
            // When no app handles the settings screen, nothing happens and JavaScript gets no
            // error.
            reactContext.startActivity(intent)
        }
    }

    @ReactMethod
    fun openLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Uses the same flag and resolve check as openBLESettings, with the same silent result
        // when nothing can handle the intent.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Ensure there's an app that can handle this intent
        if (intent.resolveActivity(reactContext.packageManager) != null) {
            reactContext.startActivity(intent)
        }
    }

    // endregion

    //endregion

}
