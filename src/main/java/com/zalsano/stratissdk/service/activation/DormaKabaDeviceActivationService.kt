/*
 * Activates a lock's NEON file through the LEGIC SDK and turns the SDK's reader events into
 * DeviceActivationEvent callbacks. activate stores the caller and device, turns on BLE if needed,
 * makes the file the LC project default, activates it and posts a deactivation timer keyed on the
 * device. When a reader reads the file or a sub-file, a fixed LC message is sent back. Lock
 * replies reach readerLcMessageEvent, which parses them with BLEDataHandler and reports COMPLETE;
 * granted access also removes the timer and deactivates the file at once. The remaining listener
 * methods only log, tagged with currentDevice, and registration in init makes the service a
 * listener from construction on.
 */
package com.zalsano.stratissdk.service.activation

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListenerV2
import com.legic.mobile.sdk.api.listener.LegicReaderEventListenerV2
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.LegicNeonSubFile
import com.legic.mobile.sdk.api.types.RfInterface
import com.zalsano.stratissdk.dormaKaba.vendor.BLEDataHandler
import com.zalsano.stratissdk.dormaKaba.vendor.userFriendlyErrors
import com.zalsano.stratissdk.error.ActivationFailed
import com.zalsano.stratissdk.error.DeviceActivationServiceError
import com.zalsano.stratissdk.error.DeviceNotDiscovered
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.DormaKabaDeviceActivationEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.DormaKabaLock

/**
 * Holds one callback and one device in plain fields, so a new activate call redirects all later
 * reader events to the newest caller. A pending timer still deactivates the file of the device it
 * was posted for and reports to that device's caller.
 */
class DormaKabaDeviceActivationService(
    private val legicManager: LegicMobileSdkManager
) : LegicNeonFileEventListenerV2, LegicReaderEventListenerV2 {

    /**
     * Replaced by each activate call and read by readerLcMessageEvent. It is null until the first
     * activate, so lock replies that arrive earlier are parsed but reported to no one.
     */
    private var activateCallback: ((DeviceActivationEvent, DeviceActivationServiceError?) -> Unit)? =
        null
    /**
     * Used as log context by every listener method and as the token when removing the timer.
     * Nothing resets it, so it keeps the last activated device.
     */
    private var currentDevice: DormaKabaLock? = null
    /**
     * In milliseconds: the file stays active for 8 s after activateFile unless granted access
     * deactivates it sooner.
     */
    private val deactivateFileTimeout:Long = 8000
    /**
     * One handler serves all activate calls. Timers are told apart only by their device token, so
     * removing one device's timer leaves other devices' timers pending.
     */
    private val deactivateHandler = Handler(Looper.getMainLooper())

    /**
     * Initializes the DormaKabaDeviceActivationService class and registers for the LEGIC manager events.
     */
    init {
        // If registerForReaderEvents throws, registerForFileEvents is skipped. Either failure is
        // only logged, construction still succeeds, and the service then misses those events.
        try {
            legicManager.registerForReaderEvents(this)
            legicManager.registerForFileEvents(this)
        }
        catch (e: Exception) {
            Logger.error(
                DormaKabaDeviceActivationEvent.LegicManagerRegistrationFailure.value,
                this,
                e.localizedMessage ?: ""
            )
        }
    }

    /**
     * Activates a DormaKaba device.
     *
     * @param device The DormaKaba lock to activate.
     * @param activateCallback A callback function to handle activation events and errors.
     */
    @Throws(LegicMobileSdkException::class)
    internal fun activate(
        device: DormaKabaLock,
        activateCallback: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit,
    ) {
        // Stored before any check, so even a call that fails early replaces the previous caller
        // and device for later reader events.
        this.activateCallback = activateCallback
        this.currentDevice = device
        // STARTED always comes first. Each early exit then reports COMPLETE with an error. The
        // success path reports only PRESENT_DEVICE_TO_LOCK and leaves COMPLETE to
        // readerLcMessageEvent.
        activateCallback(DeviceActivationEvent.STARTED, null)
        // A null neonFile goes to the else branch and is reported as DeviceNotDiscovered.
        val file = device.neonFile
        if (file != null) {
            legicManager.lcProjectAddressingMode = true
            val isInterfaceSupported = legicManager.isRfInterfaceSupported(RfInterface.BLE)
            val isInterfaceActive = legicManager.isRfInterfaceActive(RfInterface.BLE)
            // BLE is switched on only when it is supported and currently off. If it is
            // unsupported, no attempt is made and file activation goes ahead anyway.
            if (isInterfaceSupported && !isInterfaceActive) {
                try {
                    legicManager.activateRfInterface(RfInterface.BLE)
                } catch (e: Exception) {
                    // The exception itself is dropped. No file is touched and no timer is posted
                    // on this path.
                    activateCallback(
                        DeviceActivationEvent.COMPLETE,
                        DeviceActivationServiceError("Bluetooth not enabled.")
                    )
                    return
                }
            }
            try{
                Logger.info(
                    LogEvent.builder(DormaKabaDeviceActivationEvent.FileActivation.value, device),
                    this
                )
                // setDefault runs before activateFile, so an exception from it skips activateFile.
                // Either failure ends in the catch below, with no timer posted.
                legicManager.setDefault(file, LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true)
                legicManager.activateFile(file)
                // Asks the caller to present the phone. The outcome arrives later through
                // readerLcMessageEvent or through the timer's DEACTIVATED.
                activateCallback(DeviceActivationEvent.PRESENT_DEVICE_TO_LOCK, null)
            }
            catch (e: Exception){
                Logger.error(
                    LogEvent.builder(DormaKabaDeviceActivationEvent.FileActivationFailure.value, device),
                    this,
                    "Error while activating file: $e"
                )
                activateCallback(
                    DeviceActivationEvent.COMPLETE,
                    DeviceActivationServiceError("DORMAKABA_NO_RESPONSE_FROM_LOCK")
                )
                return
            }
            // Posted to the main looper, so a timed deactivateTask and its callback run on the main
            // thread. The device is the token, so granted access can remove its timer.
            try{
                HandlerCompat.postDelayed(deactivateHandler, {
                    deactivateTask(device, activateCallback)
                }, device, deactivateFileTimeout)
            }
            catch (e: Exception) {
                // Reached only if posting throws. The file activated above then has no timer, and
                // the caller gets COMPLETE with ActivationFailed.
                Logger.error(
                    LogEvent.builder(DormaKabaDeviceActivationEvent.FileDeactivationFailure.value, currentDevice),
                    this,
                    "Error deactivating file after timer, $e"
                )
                activateCallback(
                    DeviceActivationEvent.COMPLETE,
                    ActivationFailed("Error deactivating file after timer, $e")
                )
            }
        } else {
            // Nothing in the SDK was changed on this path. Only the lock's name goes into the log
            // message.
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.SetRoomNumberFailure.value, device),
                this,
                "Failed to set Room Number ${device.name}"
            )
            activateCallback(
                DeviceActivationEvent.COMPLETE,
                DeviceNotDiscovered("The device has not been discovered yet.")
            )
        }
    }

    /**
     * Deactivates the given device's file, either after its activation timeout or once the lock has been accessed successfully.
     */
    private fun deactivateTask(
        device: DormaKabaLock?,
        activateCallback: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit
    ) {
        // The stored callback is left alone: the callback passed in is the one of the device
        // being deactivated.
        if (device != null) {
            // Two paths call this: the timer posted in activate and the granted-access branch of
            // readerLcMessageEvent. A null device makes it do nothing.
            try{
                Logger.info(
                    LogEvent.builder(DormaKabaDeviceActivationEvent.FileDeactivation.value, device),
                    this
                )
                // DEACTIVATED is reported once deactivateFile has run. If deactivateFile throws,
                // the callback gets DEACTIVATED carrying the error instead.
                legicManager.deactivateFile(device.neonFile)
                activateCallback(DeviceActivationEvent.DEACTIVATED, null)
            }
            catch (e: Exception) {
                Logger.error(
                    LogEvent.builder(DormaKabaDeviceActivationEvent.FileDeactivationFailure.value, device),
                    this,
                    "Error deactivating file after timer, $e"
                )
                activateCallback(
                    DeviceActivationEvent.DEACTIVATED,
                    DeviceActivationServiceError("DEACTIVATION_ERROR")
                )
            }
        }
    }

    /**
     * Only logs the buffered message count. Nothing else acts on it.
     */
    override fun readerAddedLcMessageEvent(messageCount: Int, rfInterface: RfInterface) {
        Logger.debug(
            LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderAddedLcMessageEvent.value, currentDevice),
            this,
            "Stored message in buffer with interface: $rfInterface. Stored message count: $messageCount"
        )
    }

    /**
     * The stored callback, if any, gets one COMPLETE for each reply: no error when access is
     * granted, ActivationFailed otherwise. lcMessageMode and rfInterface are only taken, never
     * used.
     */
    override fun readerLcMessageEvent(
        data: ByteArray,
        lcMessageMode: LcMessageMode,
        rfInterface: RfInterface
    ) {
        // Any parse exception is reported as no response from the lock. The timer from activate
        // stays posted, so the file is still deactivated when it fires.
        val handler = try {
            BLEDataHandler(data)
        } catch (e: Exception) {
            activateCallback?.invoke(
                DeviceActivationEvent.COMPLETE,
                ActivationFailed("DORMAKABA_NO_RESPONSE_FROM_LOCK")
            )
            return
        }

        // COMPLETE is sent before the timer is removed and deactivateTask runs, so the caller sees
        // COMPLETE and then DEACTIVATED, with or without an error.
        if (handler.isAccessGranted) {
            activateCallback?.invoke(DeviceActivationEvent.COMPLETE, null)
            // Deactivates at once on granted access and removes the 8 s timer posted in activate,
            // so the callback sees DEACTIVATED once. currentDevice is never cleared, so a later
            // granted-access event deactivates the file of the most recently activated device.
            deactivateHandler.removeCallbacksAndMessages(currentDevice)
            // Runs only when a callback is stored. With a null currentDevice, deactivateTask does
            // nothing.
            activateCallback?.let { deactivateTask(currentDevice, it) }
            Logger.info(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ActivationSuccess.value, currentDevice),
                this,
                """
                    Status: $13300
                    Message: Lock activated successfully
                    Lock Info: ${handler.lockIdentificationInfo}
                """
            )
        } else {
            // If errorCode is present and is a key in userFriendlyErrors, that text is reported.
            // If errorCode is null or not a key, the result is null and "Access not granted" is
            // used.
            val errorStatus = handler.errorCode?.let { userFriendlyErrors[it] }
            // A denial does not deactivate anything here. The file stays active until the timer
            // from activate fires.
            activateCallback?.invoke(
                DeviceActivationEvent.COMPLETE,
                ActivationFailed(errorStatus ?: "Access not granted")
            )
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ActivationFailure.value, currentDevice),
                this,
                """
                    Status: $13310
                    Message: Lock access denied
                    Lock Info: ${handler.lockIdentificationInfo}
                """
            )
        }
    }

    /**
     * Only logs. The lcMessageMode value is printed under the "Mobile App id" label.
     */
    override fun readerLcMessagePollingEvent(
        lcMessageMode: LcMessageMode,
        rfInterface: RfInterface
    ) {
        Logger.debug(
            LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderLcMessagePollingEvent.value, currentDevice),
            this,
            """
                Reader LC message polling event,
                Mobile App id: $lcMessageMode
                interface: $rfInterface
            """
        )
    }

    override fun readerConnectEvent(
        identifier: Long,
        mode: LegicMobileSdkFileAddressingMode,
        readerType: Int,
        rfInterface: RfInterface
    ) {
        // In LC_MOBILE_APP_ID mode the identifier is logged as a mobile app id, in every other
        // mode as a project id. Both branches only log.
        if (mode == LegicMobileSdkFileAddressingMode.LC_MOBILE_APP_ID) {
            Logger.debug(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderConnectEvent.value, currentDevice),
                this,
                """
                    Reader connect event,
                    MobAppId: $identifier
                    Reader Type: $readerType
                    Interface: $rfInterface
                    Mode: $mode
                """
            )
        } else {
            Logger.debug(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderConnectEvent.value, currentDevice),
                this,
                """
                    Reader connect event,
                    ProjectId: $identifier
                    Reader Type: $readerType
                    Interface: $rfInterface
                    Mode: $mode
                """
            )
        }
    }

    /**
     * Only logs. A backend change to the file does not update currentDevice or its neonFile.
     */
    override fun backendFileChangedEvent(file: LegicNeonFile) {
        Logger.info(
            LogEvent.builder(DormaKabaDeviceActivationEvent.BackendFileChangedEvent.value, currentDevice),
            this,
            "File changed -> file $file"
        )
    }

    /**
     * Success is logged at debug, failure at error with the SDK's error and reason. No callback is
     * invoked either way.
     */
    override fun backendRequestAddFileDoneEvent(sdkStatus: LegicMobileSdkStatus) {
        if (sdkStatus.isSuccess) {
            Logger.debug(
                LogEvent.builder(DormaKabaDeviceActivationEvent.BackendRequestAddFileDoneEvent.value, currentDevice),
                this,
                "Backend Request add file done with status $sdkStatus"
            )
        } else {
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.BackendRequestAddFileDoneEvent.value, currentDevice),
                this,
                "Backend Request add file done not successful, ${sdkStatus.error}, ${sdkStatus.reason}"
            )
        }
    }

    /**
     * Same handling as backendRequestAddFileDoneEvent: only logging, split on isSuccess.
     */
    override fun backendRequestRemoveFileDoneEvent(sdkStatus: LegicMobileSdkStatus) {
        if (sdkStatus.isSuccess) {
            Logger.debug(
                LogEvent.builder(DormaKabaDeviceActivationEvent.BackendRequestRemoveFileDoneEvent.value, currentDevice),
                this,
                "Backend Request remove file done with status $sdkStatus"
            )
        } else {
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.BackendRequestRemoveFileDoneEvent.value, currentDevice),
                this,
                "Backend Request remove file done not successful, ${sdkStatus.error}: ${sdkStatus.reason}"
            )
        }
    }

    /**
     * The file parameter is not checked, so a read of any file sends the message.
     */
    override fun readerReadFileEvent(file: LegicNeonFile, rfInterface: RfInterface) {
        // The same three bytes are sent in readerReadSubFileEvent, also on the interface the
        // event came from.
        val message = byteArrayOf(0x00, 0x01, 0x01)
        // A send failure is only logged. The caller gets no callback, and the pending timer still
        // deactivates the file.
        try {
            legicManager.sendLcMessage(message, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface)
        } catch (e: Exception) {
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderReadFileEvent.value, currentDevice),
                this,
                "Failed to send message to lock: $e"
            )
        }
    }

    /**
     * Only logs. No message is sent and no callback is invoked.
     */
    override fun readerWriteFileEvent(file: LegicNeonFile, rfInterface: RfInterface) {
        Logger.debug(
            LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderWriteFileEvent.value, currentDevice),
            this,
            "Reader write Event on file $file on interface $"
        )
    }

    /**
     * Logs the event, then sends the same fixed message as readerReadFileEvent, with the same
     * handling on failure.
     */
    override fun readerReadSubFileEvent(
        legicNeonSubFile: LegicNeonSubFile,
        legicNeonFile: LegicNeonFile,
        rfInterface: RfInterface
    ) {
        Logger.debug(
            LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderReadSubFileEvent.value, currentDevice),
            this,
            "Reader read sub-file Event: $legicNeonSubFile on file: $legicNeonFile on interface: $rfInterface"
        )
        val message = byteArrayOf(0x00, 0x01, 0x01)
        try {
            // Replies on the interface the event arrived on, as readerReadFileEvent does.
            legicManager.sendLcMessage(message, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface)
        } catch (e: Exception) {
            Logger.error(
                LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderReadSubFileEvent.value, currentDevice),
                this,
                "Exception when sending LC Message: ${e.localizedMessage}"
            )
        }
    }

    /**
     * Only logs. Unlike a sub-file read, a write sends nothing to the lock.
     */
    override fun readerWriteSubFileEvent(
        legicNeonSubFile: LegicNeonSubFile,
        legicNeonFile: LegicNeonFile,
        rfInterface: RfInterface
    ) {
        Logger.debug(
            LogEvent.builder(DormaKabaDeviceActivationEvent.ReaderWriteSubFileEvent.value, currentDevice),
            this,
            "Reader write sub-file Event: $legicNeonSubFile on file:  $legicNeonFile on interface: $rfInterface"
        )
    }
}
