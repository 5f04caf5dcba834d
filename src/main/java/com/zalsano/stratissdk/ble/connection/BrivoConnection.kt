/*
 * Drives one unlock exchange with a Brivo BLE lock. sendServerCommand gets command bytes from the
 * unlock command service and writes them, and BrivoCallbackHandler then reacts to the lock's
 * notifications by calling endTransmission or retryTransmission. Two state fields record what was
 * last written and which reply is awaited, and the callback handler reads and updates them. A
 * six-second main-thread timeout, armed after each server command, either retries once or
 * disconnects with NoTransmission. Outcomes reach the caller only through brivoConnectionListener.
 */
package com.zalsano.stratissdk.ble.connection

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.constants.BLEServiceID
import com.zalsano.stratissdk.constants.BrivoNotificationState
import com.zalsano.stratissdk.constants.BrivoTransmissionState
import com.zalsano.stratissdk.constants.BrivoWriteCharacteristic
import com.zalsano.stratissdk.error.NoTransmission
import com.zalsano.stratissdk.error.OutOfRetries
import com.zalsano.stratissdk.error.RetryFailed
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.BrivoConnectionEvent
import com.zalsano.stratissdk.model.lock.BrivoBLELock
import com.zalsano.stratissdk.network.service.BrivoBLEUnlockCommandService
import com.zalsano.stratissdk.network.service.ServiceProvider

internal class BrivoConnection(internal val lock: BrivoBLELock, internal val blePeripheralManager: BLEPeripheralManager) {

    internal var brivoConnectionListener: BrivoConnectionListener? = null
    private val brivoTimeoutInMilliseconds: Long = 6000
    /**
     * Assigned only in setTimeoutSequence, so sendServerCommand must run before anything removes
     * it; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var timeoutSequence: Runnable
    /**
     * Fixed five-byte frame that endTransmission writes as is.
     */
    private val brivoEndTransmissionMessage = byteArrayOf(0x00, 0xFE.toByte(), 0x00, 0x0C, 0x43)
    private val unlockCommandService: BrivoBLEUnlockCommandService =
        ServiceProvider.brivoBLEUnlockCommandService
    internal var brivoNotificationState: BrivoNotificationState =
        BrivoNotificationState.NoIncomingExpected
    internal var brivoTransmissionState: BrivoTransmissionState =
        BrivoTransmissionState.NoTransmission

    private var commandRetryStatus = 0 // The number of times that a retry has already been done.
    private val commandRetryTotal = 1 // The number of times to retry a command. Set to 1.

    /**
     * Bound to the main looper, so timeouts run on the main thread; removeCallbacks only finds
     * runnables posted through this same handler.
     */
    internal var handler: Handler = Handler(Looper.getMainLooper())

    internal fun sendServerCommand() {
        Logger.info(BrivoConnectionEvent.ServerCommandSent.value, this)
        // If metaData is null, toString on the null result yields the text "null" instead of
        // throwing.
        val serverCommandData =
            unlockCommandService.getUnlockCommand(lock.metaData?.accessPointID.toString(), lock.credential, lock.brivoUserID)
        // Both states are set before the write is queued, so the lock's reply finds
        // AwaitCommandResponse already in place.
        brivoTransmissionState = BrivoTransmissionState.ServerCommandSent
        brivoNotificationState = BrivoNotificationState.AwaitCommandResponse
        blePeripheralManager.queueCommand(
            BLECommand(
                null,
                BLEServiceID.BrivoServiceID.uuidValue,
                BrivoWriteCharacteristic.DataTransferCharacteristicUUID.uuidValue,
                serverCommandData,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )
           )
        // Arms a new timeout after every send, including resends from retryTransmission, which has
        // already removed the previous one.
        setTimeoutSequence()
        // Send the server command to the BLE lock
    }

    // Sends end of transfer message
    internal fun endTransmission() {
        // Unlike sendServerCommand, this write arms no timeout of its own.
        blePeripheralManager.queueCommand(
            BLECommand(
                null,
                BLEServiceID.BrivoServiceID.uuidValue,
                BrivoWriteCharacteristic.DataTransferCharacteristicUUID.uuidValue,
                brivoEndTransmissionMessage,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )
        )
        brivoTransmissionState = BrivoTransmissionState.EndMsgSent
        brivoNotificationState = BrivoNotificationState.AwaitEndResponse
    }


    /**
     * Resends whichever message was last marked as sent. It disconnects when the retry budget is
     * spent or no message is marked as sent.
     */
    internal fun retryTransmission() {
        handler.removeCallbacks(timeoutSequence)
        // With a total of 1, the first retry raises the count to 1 and resends; any later request
        // finds 1 < 1 false and ends with OutOfRetries.
        if (commandRetryStatus < commandRetryTotal) {
            commandRetryStatus += 1
            Logger.info(
                BrivoConnectionEvent.RetryStarted.value,
                this
            )
            when (brivoTransmissionState) {
                BrivoTransmissionState.ServerCommandSent -> this.sendServerCommand()
                BrivoTransmissionState.EndMsgSent -> this.endTransmission()
                else -> {
                    Logger.info(
                        BrivoConnectionEvent.RetryFailed.value,
                        this
                    )
                    blePeripheralManager.disconnect()
                    brivoConnectionListener?.brivoConnectionDisconnectedFromLock(this, lock, RetryFailed("Failed after ${commandRetryStatus} retries."))
                }
            }
        } else {
            Logger.info(
                BrivoConnectionEvent.OutOfRetries.value,
                this
            )
            blePeripheralManager.disconnect()
            brivoConnectionListener?.brivoConnectionDisconnectedFromLock(this, lock, OutOfRetries("Failed after ${commandRetryStatus} retries."))
        }
    }

    private fun setTimeoutSequence() {
        // The runnable reads commandRetryStatus when it fires, not when it is posted.
        timeoutSequence = Runnable {
            // If a retry remains, it resends through retryTransmission; otherwise it clears the
            // transmission state and reports NoTransmission rather than OutOfRetries.
            if (commandRetryStatus < commandRetryTotal) {
                retryTransmission()
            }
            else {
                brivoTransmissionState = BrivoTransmissionState.NoTransmission
                blePeripheralManager.disconnect()
                brivoConnectionListener?.brivoConnectionDisconnectedFromLock(this, lock, NoTransmission())
            }
        }
        // Example: a server command that gets no reply is resent after 6000 ms, and if the lock
        // stays silent it is abandoned after another 6000 ms.
        handler.postDelayed(timeoutSequence, brivoTimeoutInMilliseconds)
    }

}
