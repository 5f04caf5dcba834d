/*
 * Drives one unlock attempt against an Engage BLE lock, reporting STARTED and then a single
 * COMPLETE to the caller and logging start, success, failure and timeout. performUnlockSequence
 * starts the connect and a 20-second timer. Once connected, an EngageConnection is built, and four
 * notify characteristics (RxACKNACK, TxLength, TxData, TxCRC) are mapped to handlers and
 * subscribed in that order. The outcome comes from whichever happens first while activateCallback
 * is still set: a disconnect reported by the connection, whose reason decides success, a connect
 * failure, or the timer.
 */
package com.zalsano.stratissdk.ble.session

import android.os.Handler
import android.os.Looper
import com.zalsano.stratissdk.ble.connection.BLECallback
import com.zalsano.stratissdk.ble.connection.EngageConnection
import com.zalsano.stratissdk.ble.connection.EngageConnectionListener
import com.zalsano.stratissdk.ble.connection.ReceiveRxAckNakCb
import com.zalsano.stratissdk.ble.connection.ReceiveTxCRCCb
import com.zalsano.stratissdk.ble.connection.ReceiveTxDataCb
import com.zalsano.stratissdk.ble.connection.ReceiveTxLengthCb
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManagerConnectionListener
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.ble.utils.BLETypes
import com.zalsano.stratissdk.constants.BLEServiceID
import com.zalsano.stratissdk.constants.EngageConnectionState
import com.zalsano.stratissdk.constants.EngageNotifyCharacteristic
import com.zalsano.stratissdk.error.ActivationFailed
import com.zalsano.stratissdk.error.BleConnectionTimedOut
import com.zalsano.stratissdk.error.DeviceActivationServiceError
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageUnlockSequenceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.EngageLock
import java.util.UUID

internal class EngageUnlockSession(

    private val lock: EngageLock,
    private val blePeripheralManager: BLEPeripheralManager

) : BLEPeripheralManagerConnectionListener, EngageConnectionListener {

    /**
     * Null until performUnlockSequence and again after the first COMPLETE; the timer, disconnect
     * and failure handlers all test it, which keeps their reports to one.
     */
    private var activateCallback: ((DeviceActivationEvent, DeviceActivationServiceError?) -> Unit)? =
        null
    /**
     * Replaced on each successful connect; it receives this session as its listener through the
     * constructor.
     */
    private var connection: EngageConnection? = null

    internal fun performUnlockSequence(callback: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {

        Logger.info(
            LogEvent.builder(
                EngageUnlockSequenceEvent.Started.value, lock
            ), this
        )

        // Cleared on the first COMPLETE, so a timer or a late disconnect cannot report a second outcome.
        activateCallback = { event, error -> if (event == DeviceActivationEvent.COMPLETE) activateCallback = null; callback(event, error) }

        // With no device, the caller gets COMPLETE at once, and neither STARTED nor the timer is
        // started.
        if (lock.bluetoothDevice != null) {
            blePeripheralManager.connectionListener = this
            blePeripheralManager.setDevice(lock)
            blePeripheralManager.connect(false)
        } else {
            callback.invoke(
                DeviceActivationEvent.COMPLETE, ActivationFailed(
                    "bluetoothDevice is null."
                )
            )
            return
        }

        callback.invoke(DeviceActivationEvent.STARTED, null)

        // Started only after the connect has been issued, so the 20-second window covers
        // connecting, subscribing and the whole exchange.
        startConnectionTimer()
    }

    private fun startConnectionTimer() {

        // The posted task is not removed on completion; it has no effect then because it only acts
        // while activateCallback is non-null. Example: a success at 8 s clears the callback, so
        // the check at 20 s finds null and neither logs nor reports.
        Handler(Looper.getMainLooper()).postDelayed({
            activateCallback?.let {
                Logger.error(
                    LogEvent.builder(
                        EngageUnlockSequenceEvent.Timeout.value, lock
                    ), this
                )
                it.invoke(
                    DeviceActivationEvent.COMPLETE,
                    BleConnectionTimedOut("The BLE connection has timed out.")
                )
            }
        }, 20000)
    }

    override fun engageConnectionDisconnectedFromLock(
        engageConnection: EngageConnection,
        lock: EngageLock,
        reason: EngageConnectionState
    ) {

        // A disconnect after completion or timeout is ignored entirely, including its log entry.
        activateCallback?.let {
            // Only ActivatedSuccess counts as success; any other state becomes ActivationFailed,
            // with that state's value as the message.
            if (reason == EngageConnectionState.ActivatedSuccess) {

                Logger.info(
                    LogEvent.builder(
                        EngageUnlockSequenceEvent.Success.value, lock
                    ), this
                )
                it.invoke(DeviceActivationEvent.COMPLETE, null)
            } else {

                Logger.info(
                    LogEvent.builder(
                        EngageUnlockSequenceEvent.Failure.value, lock
                    ), this
                )
                it.invoke(
                    DeviceActivationEvent.COMPLETE, ActivationFailed(
                        reason.value
                    )
                )
            }
        }
    }

    override fun blePeripheralManagerDidConnect(blePeripheralManager: BLEPeripheralManager) {

        connection =
            EngageConnection(
                lock, blePeripheralManager, this
            )

        val callbackMethods = hashMapOf<UUID, BLECallback?>()

        connection?.let {

            // Handlers are keyed by characteristic UUID so each incoming notification reaches the
            // matching receive step; this whole map is assigned to the manager.
            callbackMethods[EngageNotifyCharacteristic.RxACKNACK.uuidValue] =
                ReceiveRxAckNakCb(it)
            callbackMethods[EngageNotifyCharacteristic.TxLength.uuidValue] =
                ReceiveTxLengthCb(it)
            callbackMethods[EngageNotifyCharacteristic.TxData.uuidValue] =
                ReceiveTxDataCb(it)
            callbackMethods[EngageNotifyCharacteristic.TxCRC.uuidValue] =
                ReceiveTxCRCCb(it)
            blePeripheralManager.notificationCallbacks = callbackMethods

            // Each subscription is queued with its own new handler on the same connection. Nothing
            // in this class writes to the lock, so after these four commands the session only
            // waits for the connection's disconnect report.
            blePeripheralManager.queueCommand(
                BLECommand(
                    ReceiveRxAckNakCb(it),
                    BLEServiceID.EngageServiceID.uuidValue,
                    EngageNotifyCharacteristic.RxACKNACK.uuidValue,
                    null,
                    BLETypes.REGISTER_NOTIFY
                )
            )

            blePeripheralManager.queueCommand(
                BLECommand(
                    ReceiveTxLengthCb(it),
                    BLEServiceID.EngageServiceID.uuidValue,
                    EngageNotifyCharacteristic.TxLength.uuidValue,
                    null,
                    BLETypes.REGISTER_NOTIFY
                )
            )

            blePeripheralManager.queueCommand(
                BLECommand(
                    ReceiveTxDataCb(it),
                    BLEServiceID.EngageServiceID.uuidValue,
                    EngageNotifyCharacteristic.TxData.uuidValue,
                    null,
                    BLETypes.REGISTER_NOTIFY
                )
            )

            blePeripheralManager.queueCommand(
                BLECommand(
                    ReceiveTxCRCCb(it),
                    BLEServiceID.EngageServiceID.uuidValue,
                    EngageNotifyCharacteristic.TxCRC.uuidValue,
                    null,
                    BLETypes.REGISTER_NOTIFY
                )
            )
        }
    }

    override fun blePeripheralManagerDidFailToConnect(
        blePeripheralManager: BLEPeripheralManager,
        error: DeviceActivationServiceError?
    ) {

        // Logs the failure with the error's message, or with an empty string when there is no
        // error.
        Logger.error(
            LogEvent.builder(
                EngageUnlockSequenceEvent.Failure.value,
                lock
            ), this, error?.localizedMessage ?: ""
        )
        // The error is passed on as received, so a null error reaches the caller as COMPLETE with
        // no error.
        activateCallback?.invoke(DeviceActivationEvent.COMPLETE, error)
    }
}
