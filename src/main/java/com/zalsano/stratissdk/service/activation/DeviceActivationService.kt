/*
 * Routes a lock activation request to the mechanism for the lock's concrete type and reports
 * progress through one callback that takes an event and an optional error. Locks not yet
 * discovered are rejected before any dispatch. Engage and Brivo BLE locks use unlock sessions
 * built on the shared BLE peripheral manager. Brivo online and Chirp locks call network unlock
 * services inside a coroutine, DormaKaba is handed to its own activation service, and Salto opens
 * through JustinBle using the lock's binary key data. Callers should expect the callback to fire
 * several times per activation.
 */
package com.zalsano.stratissdk.service.activation

import android.content.Context
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.saltosystems.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.saltosystems.justinmobile.sdk.ble.JustinBle
import com.saltosystems.justinmobile.sdk.exceptions.JustinException
import com.saltosystems.justinmobile.sdk.model.MobileKey
import com.saltosystems.justinmobile.sdk.model.Result
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.session.BrivoBLEUnlockSession
import com.zalsano.stratissdk.ble.session.EngageUnlockSession
import com.zalsano.stratissdk.error.ActivationFailed
import com.zalsano.stratissdk.error.DeviceActivationServiceError
import com.zalsano.stratissdk.error.DeviceNotDiscovered
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.UnsupportedDevice
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.LockActivationSequenceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.BrivoBLELock
import com.zalsano.stratissdk.model.lock.BrivoOnlineLock
import com.zalsano.stratissdk.model.lock.ChirpLock
import com.zalsano.stratissdk.model.lock.DormaKabaLock
import com.zalsano.stratissdk.model.lock.EngageLock
import com.zalsano.stratissdk.model.lock.SaltoBLELock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.network.service.ServiceProvider
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The peripheral manager is shared by every BLE unlock session this service creates, and the
 * context is used only to obtain the JustinBle instance.
 */
class DeviceActivationService(
    private val blePeripheralManager: BLEPeripheralManager,
    private val context: Context,
) {
    /**
     * Returns before activation finishes on most paths, since results arrive through the callback.
     * An unsupported type gets a single COMPLETE with UnsupportedDevice and no STARTED event.
     */
    @Throws(LegicMobileSdkException::class)
    internal fun activateDevice(
        device: StratisLock,
        completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit
    ) {
        Logger.info(LogEvent.builder(LockActivationSequenceEvent.Initiated.value, device), this)
        // The check compares with false, so if isActionable is nullable, a null value passes
        // through to dispatch.
        if (device.isActionable == false) {
            Logger.error(LogEvent.builder(LockActivationSequenceEvent.Failed.value, device), this, "This device must be discovered before it can be activated")
            completion.invoke(DeviceActivationEvent.COMPLETE, DeviceNotDiscovered("This device must be discovered before it can be activated"))
        } else {
            // Branches are tested in order, so a lock that matched more than one type would take
            // the first matching branch.
            when(device) {
                is EngageLock -> activateEngageDevice(device, completion)
                is BrivoOnlineLock -> activateBrivoOnlineDevice(device, completion)
                is BrivoBLELock -> activateBrivoBLEDevice(device, completion)
                is DormaKabaLock -> activateDormaKabaLock(device, completion)
                is SaltoBLELock -> activateSaltoBLELock(device, completion)
                is ChirpLock -> activateChirpLock(device, completion)
                else -> completion.invoke(DeviceActivationEvent.COMPLETE, UnsupportedDevice("This device is not supported for activation."))
            }
        }
    }

    private fun activateEngageDevice(device: EngageLock, completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {
        // A new session is built for each call, and its events are forwarded to the caller
        // unchanged.
        val unlockSession = EngageUnlockSession(device, this.blePeripheralManager)
        unlockSession.performUnlockSequence {event, error ->  completion.invoke(event, error)}
    }

    private fun activateBrivoOnlineDevice(device: BrivoOnlineLock, completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {
        // The coroutine runs on the default background dispatcher, so every callback from this
        // path arrives off the caller's thread. The method returns as soon as the coroutine is
        // launched.
        GlobalScope.launch {
            completion.invoke(DeviceActivationEvent.STARTED, null)

            try {
                // A missing metaData and a missing accessPointID both end in the same "Access ID
                // Not Set" failure, after STARTED has already been sent.
                val id = device.metaData?.accessPointID
                if (id == null) {
                    completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed("Access ID Not Set"))
                } else {
                    // COMPLETE with a null error is sent only if this call returns without
                    // throwing. A NetworkError is turned into ActivationFailed using its message,
                    // or a generic text if the message is null.
                    ServiceProvider.brivoOnlineUnlockService.unlockAccessPointID(id)
                    completion.invoke(DeviceActivationEvent.COMPLETE, null)
                }
            } catch (error: NetworkError) {
                completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed(error.localizedMessage ?: "A network error has occurred"))
            }
        }
    }

    private fun activateChirpLock(
        device: ChirpLock,
        completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit
    ) {
        // Follows the same pattern as the Brivo online path, except that it reads the lock's
        // unlock endpoint instead of an access point ID.
        GlobalScope.launch {
            completion.invoke(DeviceActivationEvent.STARTED, null)

            try {
                val endpoint = device.unlockEndpoint
                if (endpoint == null) {
                    completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed("unlock endpoint not set."))
                } else {
                    ServiceProvider.chirpOnlineUnlockService.unlockChirpLock(endpoint)
                    completion.invoke(DeviceActivationEvent.COMPLETE, null)
                }
            } catch (error: NetworkError) {
                completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed(error.localizedMessage ?: "A network error has occurred"))
            }
        }
    }
    private fun activateBrivoBLEDevice(device: BrivoBLELock, completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {
        val unlockSession = BrivoBLEUnlockSession(device, this.blePeripheralManager)
        unlockSession.performUnlockSequence {event, error -> completion.invoke(event, error)}
    }

    @Throws(LegicMobileSdkException::class)
    private fun activateDormaKabaLock(device: DormaKabaLock, completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {
        // Event ordering and errors on this path depend entirely on the DormaKaba activation
        // service.
        ServiceProvider.dormaKabaDeviceActivationService.activate(device) {event, error -> completion.invoke(event, error)}
    }

    private fun activateSaltoBLELock(device: SaltoBLELock, completion: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {
        // The try covers building the MobileKey, getting the JustinBle instance and starting the
        // open. A JustinException thrown here becomes COMPLETE with ActivationFailed, which may
        // follow an earlier PRESENT_DEVICE_TO_LOCK.
        try {
            val keyData = device.saltoBinaryKeyData
            val mobileKey = MobileKey(keyData)
            val justinBle = JustinBle.getInstance(context)

            //notify the user to present their device
            completion.invoke(DeviceActivationEvent.PRESENT_DEVICE_TO_LOCK, null)

            // In the success case the caller sees events in this order: PRESENT_DEVICE_TO_LOCK,
            // then STARTED when a peripheral is found, then COMPLETE from onSuccess or onFailure.
            justinBle.startOpening(mobileKey, object : IJustinBleResultAndDiscoverCallbacks {
                override fun onPeripheralFound() {
                    // Inside the anonymous callback, this refers to the callback object rather
                    // than the service.
                    Logger.info(LogEvent.builder(LockActivationSequenceEvent.Connected.value, device), this)
                    completion.invoke(DeviceActivationEvent.STARTED, null)
                }
                override fun onSuccess(result: Result) {
                    completion.invoke(DeviceActivationEvent.COMPLETE, null)
                }
                override fun onFailure(ex: JustinException) {
                    completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed(ex.localizedMessage ?: "Activation has failed."))
                }
            })
        } catch (e: JustinException) {
            completion.invoke(DeviceActivationEvent.COMPLETE, ActivationFailed(e.localizedMessage ?: "Activation has failed."))
        }
    }
}
