/*
 * Runs one authenticated unlock session with a lock over BLE, driven by callbacks from the
 * peripheral manager. Length and data packets from the lock build an IncomingEngageTransfer. When
 * that transfer finishes, an authentication challenge is answered; once the lock confirms, the
 * stored or server-fetched unlock command is encrypted with the temp key and sent as an
 * OutgoingEngageTransfer. authState and operationState are shared by every handler and decide how
 * each packet is read: while an unlock or reset command is outstanding, Tx data is matched against
 * acknowledgement strings instead of being fed to a transfer. Every end of the session is reported
 * through the listener, alongside a disconnect.
 */
package com.zalsano.stratissdk.ble.connection

import android.os.Handler
import android.os.Looper

import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.transfer.IncomingEngageTransfer
import com.zalsano.stratissdk.ble.transfer.OutgoingEngageTransfer
import com.zalsano.stratissdk.constants.AckNakValue
import com.zalsano.stratissdk.constants.AuthenticationState
import com.zalsano.stratissdk.constants.EngageACKValue
import com.zalsano.stratissdk.constants.EngageConnectionState
import com.zalsano.stratissdk.constants.OperationState
import com.zalsano.stratissdk.constants.PayloadType
import com.zalsano.stratissdk.error.EngageErrorState
import com.zalsano.stratissdk.extensions.hexEncodedString
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageConnectionEvent
import com.zalsano.stratissdk.logger.logEvents.LockActivationSequenceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.UnlockCommand
import com.zalsano.stratissdk.model.lock.EngageLock
import com.zalsano.stratissdk.network.service.ServiceProvider

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds the per-session state for one lock; the BLE handlers below must be called by the
 * peripheral manager in the order the lock sends packets.
 */
internal class EngageConnection(
   private val lock: EngageLock,
   private val blePeripheralManager: BLEPeripheralManager,
   private val listener: EngageConnectionListener

) {
    private var errorState = EngageErrorState.NoError

    private var currentOutgoingTransfer: OutgoingEngageTransfer? = null
    /**
     * Created lazily by the first length packet and cleared when the transfer reports completion,
     * so a non-null value means a lock-to-phone transfer is in progress.
     */
    var currentIncomingTransfer: IncomingEngageTransfer? = null

    /**
     * Holds the last challenge bytes from the lock; it is empty until a challenge arrives.
     */
    private var authChallenge = ByteArray(0)
    private var authState = AuthenticationState.Unauthenticated
    private var operationState = OperationState.NoOperation

    /**
     * Runs on GlobalScope, so the network call and the send happen off the caller's thread and
     * after this method returns.
     */
    private fun fetchUnlockCommandAndSend() {

        GlobalScope.launch {
            val unlockCommand = ServiceProvider.engageUnlockCommandService.getUnlockCommandForLockID(lock.identifier)
            if (unlockCommand != null) {
                // Caches the fetched command on the lock's metadata before sending, so a later
                // authenticated reconnect can reuse it without another fetch.
                lock.metaData?.unlockCommand = unlockCommand
                sendServerCommand(unlockCommand)
            } else {
                blePeripheralManager.disconnect()
                listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.AuthTokenNotSet)
            }
        }
    }

    /**
     * Completion callback handed to each IncomingEngageTransfer, with the received payload and an
     * error state. It advances authentication: a challenge while Unauthenticated gets a response,
     * and a confirmation while ChallengeReceived leads to the unlock command.
     */
    private val incomingTransferFinished = { data: ByteArray?, error: EngageErrorState ->
        error.let {
            // Any error state ordered above NoError resets both state machines and reports
            // ActivateFailed. The transfer is cleared here and again at the end of the lambda.
            if (it > EngageErrorState.NoError) {
                currentIncomingTransfer = null
                this.errorState = it
                this.authState = AuthenticationState.Unauthenticated
                this.operationState = OperationState.NoOperation
                listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.ActivateFailed)
                return@let
            }
            currentIncomingTransfer?.payloadType?.let { byte ->
                if (authState == AuthenticationState.Unauthenticated &&
                    byte == PayloadType.AuthenticationChallenge.value) {
                    authState = AuthenticationState.ChallengeReceived
                    // A null payload becomes an empty challenge rather than skipping the response
                    // step.
                    authChallenge = data ?: ByteArray(0)
                    // The response is derived from the challenge and the lock's auth token. A null
                    // result, such as when no usable token exists, ends the session as
                    // AuthTokenNotSet.
                    val response = ServiceProvider.engageAuthTokenService.getChallengeResponse(authChallenge, lock.authToken)
                    response?.let {
                        sendTransfer(it, PayloadType.AuthenticateEstConnection)
                    } ?: run {
                        errorState = EngageErrorState.AuthenticationFailed
                        blePeripheralManager.disconnect()
                        listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.AuthTokenNotSet)
                    }
                } else if (authState == AuthenticationState.ChallengeReceived &&
                    byte == PayloadType.AuthenticateEstConnection.value) {
                    authState = AuthenticationState.Authenticated
                    // Set before the command goes out so that the lock's reply is read as an
                    // unlock acknowledgement in handleReceiveTxDataSuccess and length packets are
                    // ignored.
                    operationState = OperationState.UnlockCommandSent
                    lock.metaData?.unlockCommand?.let {
                        sendServerCommand(it)
                    } ?: run {
                        fetchUnlockCommandAndSend()
                    }
                }
            }
        }
        currentIncomingTransfer = null
    }

    private fun sendServerCommand(unlockCommand: UnlockCommand) {
        // Encrypts the server command with the token's temp key; a null result means the command
        // cannot be sent and the session ends as CannotEncryptCommand.
        val unlockCommandData = ServiceProvider.engageAuthTokenService.encryptDataWithTempKey(
            unlockCommand.serverCommand(),
            lock.authToken?.tempKey
        )
        unlockCommandData?.let { encryptedData ->
            Logger.info(LogEvent.builder(EngageConnectionEvent.ServerCommandSent.value, lock), this)
            sendTransfer(encryptedData, PayloadType.AuthenticatedTempkJSON)
        } ?: run {
            blePeripheralManager.disconnect()
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.CannotEncryptCommand)
        }
    }

    private fun sendTransfer(data: ByteArray, payloadType: PayloadType) {
        // Only an idle state is marked DataTransfer; UnlockCommandSent and ResetCommandSent are
        // left untouched so that the following acknowledgement is still recognised.
        if (operationState == OperationState.NoOperation) {
            operationState = OperationState.DataTransfer
        }
        val transfer = OutgoingEngageTransfer(
            this,
            blePeripheralManager,
            lock.usesSequenceNum(),
            data,
            payloadType
        )
        try {
            // currentOutgoingTransfer is only assigned if run returns without throwing, so a
            // failed send leaves no transfer for RxAckNak packets to match.
            transfer.run()
            currentOutgoingTransfer = transfer
        } catch (e: Exception) {
            Logger.error(LogEvent.builder(EngageConnectionEvent.SendTransferFailure.value, lock), this, e)
            blePeripheralManager.disconnect()
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.ActivateFailed)
        }
        // Returns a plain data transfer, such as the challenge response, to idle once run returns.
        if (operationState == OperationState.DataTransfer) {
            operationState = OperationState.NoOperation
        }
    }

    internal fun handleReceiveTxDataSuccess(b: ByteArray) {
        // Acknowledgements are compared as hex strings. BadFirmware is accepted as a positive
        // reply for both the reset and the unlock step.
        val ackString = b.hexEncodedString()
        if (operationState == OperationState.ResetCommandSent &&
            (ackString.contentEquals(EngageACKValue.ResetSequenceAck.value) || ackString.contentEquals(EngageACKValue.BadFirmware.value))) {
            Logger.info(LogEvent.builder(EngageConnectionEvent.ResetAcknowledgementReceived.value, lock), this, ackString)
            // Reset command acknowledged
            operationState = OperationState.UnlockCommandSent
            // After the reset is acknowledged, the unlock command is fetched fresh from the server
            // rather than taken from metadata.
            fetchUnlockCommandAndSend()
        } else if ((operationState == OperationState.UnlockCommandSent &&
                   (ackString.contentEquals(EngageACKValue.UnlockSuccessAck.value) || ackString.contentEquals(EngageACKValue.BadFirmware.value)))) {
            Logger.info(LogEvent.builder(EngageConnectionEvent.UnlockAcknowledgementReceived.value, lock), this, ackString)
            // Unlock command succeeded

            // Report the unlock, then fetch and store a fresh unlock command
            val storedCommand = lock.metaData?.unlockCommand
            // Reporting the unlock and fetching the next command run in the background; the
            // listener and disconnect below do not wait for them.
            GlobalScope.launch {
                val lockID = lock.identifier
                val engageUnlockCommandService = ServiceProvider.engageUnlockCommandService
                engageUnlockCommandService.reportSuccessfulUnlock(lockID, storedCommand)

                val newUnlockCommand = engageUnlockCommandService.getUnlockCommandForLockID(lockID)
                lock.metaData?.unlockCommand = newUnlockCommand
            }

            lock.metaData?.unlockCommand = null
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.ActivatedSuccess)
            // Returning to NoOperation also makes a pending handleCrcCallback timer skip the
            // reset.
            operationState = OperationState.NoOperation
            blePeripheralManager.disconnect()

        } else if (currentIncomingTransfer != null) {
            /***
             * Packet from lock for an ongoing incoming transfer
             */
            currentIncomingTransfer?.processTxData(b)
        } else {
            // Data with no matching state or transfer is logged with its hex content and ends the
            // session.
            Logger.error(LogEvent.builder(EngageConnectionEvent.ReceiveTxDataInvalidState.value, lock), this, Exception("no current incoming transfer for data: ${b.hexEncodedString()}"))
            operationState = OperationState.NoOperation
            blePeripheralManager.disconnect()
        }
    }

    internal fun handleReceiveTxLengthSuccess(b: ByteArray) {

        // While an unlock or reset acknowledgement is awaited, length packets are ignored so no
        // transfer is started.
        if (operationState != OperationState.UnlockCommandSent &&
            operationState != OperationState.ResetCommandSent) {
            if (currentIncomingTransfer == null) {
                // The transfer captures authState at creation, so a transfer begun before
                // authentication keeps the Unauthenticated value.
                currentIncomingTransfer = IncomingEngageTransfer(blePeripheralManager, incomingTransferFinished, authState)
            }
            currentIncomingTransfer?.processLengthPacket(b)
        }

    }

    internal fun handleReceiveRxAckNakSuccess(b: ByteArray) {

        // An ACK or NAK only has meaning for a transfer this object sent; without one it is
        // printed and dropped.
        if (currentOutgoingTransfer == null) {
            print("received ack with no current transfer")
            return
        }

        // AckOk needs no action beyond clearing the outgoing transfer below.
        if (b.contentEquals(AckNakValue.AckOk.value)) {

        } else if (b.contentEquals(AckNakValue.NakUnauthorized.value)) {
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.AckUnauthorized)
            blePeripheralManager.disconnect()

        } else if (b.contentEquals(AckNakValue.NakWrongCrc.value)) {
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.WrongCrc)
            blePeripheralManager.disconnect()

        } else {
            // Any byte pattern other than the known ACK and NAK values is treated as a failed
            // activation.
            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.ActivateFailed)
            blePeripheralManager.disconnect()
        }
        currentOutgoingTransfer = null
    }

    internal fun handleCrcCallback() {

        // Reacts only after authentication while an unlock command is outstanding; in any other
        // state the CRC callback does nothing.
        if (authState == AuthenticationState.Authenticated &&
            operationState == OperationState.UnlockCommandSent) {

            val handler = Handler(Looper.getMainLooper())
            // Waits 3000 ms on the main thread. If the unlock acknowledgement arrives first,
            // operationState is NoOperation by then and the reset is skipped.
            handler.postDelayed({

                if (operationState != OperationState.NoOperation) {
                    // Set before the reset command is fetched so that the lock's reply is read as
                    // a reset acknowledgement.
                    operationState = OperationState.ResetCommandSent

                    Logger.info(LogEvent.builder(LockActivationSequenceEvent.ResetRequired.value, lock), this)
                    GlobalScope.launch {
                        val lockID = lock.identifier
                        val engageUnlockCommandService = ServiceProvider.engageUnlockCommandService
                        // A missing reset command, missing server command data or failed
                        // encryption all fall through to the ResyncFailed path.
                        val storedCommand = engageUnlockCommandService.getResetCommandForLockID(lockID)
                        val commandData = storedCommand?.serverCommand()

                        val unlockCommandData = commandData?.let {
                            ServiceProvider.engageAuthTokenService.encryptDataWithTempKey(
                                it,
                                lock.authToken?.tempKey
                            )
                        }
                        unlockCommandData?.let { encryptedData ->
                            sendTransfer(encryptedData, PayloadType.AuthenticatedTempkJSON)
                        } ?: run {
                            Logger.error(LogEvent.builder(LockActivationSequenceEvent.ResetFailed.value, lock), this)
                            blePeripheralManager.disconnect()
                            listener.engageConnectionDisconnectedFromLock(this@EngageConnection, lock, EngageConnectionState.ResyncFailed)
                        }
                    }
                }
                // Clears anything still queued on this handler, which was created for this single
                // delayed task.
                handler.removeCallbacksAndMessages(null)
            }, 3000)
        }
    }
}
