/*
 * Turns each byte notification from a Brivo lock into a step of the BrivoConnection exchange,
 * judging only the first byte. On success, the next step depends on the connection's notification
 * state. A command response reports the lock as activated and queues the end-of-transfer message,
 * and an end response closes the exchange. Repeat hands over to the connection's retry logic. An
 * empty array, a failure, a bad CRC or any unknown byte cancels the pending timeout, disconnects
 * and reports a typed error to the listener. The JSON callbacks are ignored.
 */
package com.zalsano.stratissdk.ble.connection

import com.zalsano.stratissdk.constants.BrivoDataTransferNotification
import com.zalsano.stratissdk.constants.BrivoNotificationState
import com.zalsano.stratissdk.constants.BrivoTransmissionState
import com.zalsano.stratissdk.error.BadCRC
import com.zalsano.stratissdk.error.EmptyResponse
import com.zalsano.stratissdk.error.TransmissionFailed
import com.zalsano.stratissdk.error.UnexpectedResponse
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.BrivoConnectionEvent
import org.json.JSONObject

internal class BrivoCallbackHandler(private val connection: BrivoConnection) : BLECallback {
    override fun result(b: ByteArray) {
        when {
            // Checked first so that b[0] in the branches below is never read from an empty array.
            b.isEmpty() -> {
                connection.handler.removeCallbacks(connection.timeoutSequence)
                connection.blePeripheralManager.disconnect()
                connection.brivoConnectionListener?.brivoConnectionDisconnectedFromLock(
                    connection,
                    connection.lock,
                    EmptyResponse()
                )
            }
            // The meaning of success depends on brivoNotificationState, which sendServerCommand
            // and endTransmission set when they write.
            b[0] == BrivoDataTransferNotification.Success.value -> {
                when {
                    // End of transfer acknowledged: both states are reset and the timeout is
                    // cancelled before disconnecting, and no listener call is made here.
                    connection.brivoNotificationState == BrivoNotificationState.AwaitEndResponse -> {
                        connection.brivoNotificationState =
                            BrivoNotificationState.CompletedNotifications
                        connection.brivoTransmissionState = BrivoTransmissionState.NoTransmission
                        connection.handler.removeCallbacks(connection.timeoutSequence)
                        connection.blePeripheralManager.disconnect()
                    }
                    // Command acknowledged: the listener hears of the activation first. Then
                    // endTransmission queues the closing frame and moves the state to
                    // AwaitEndResponse, so the next success lands in the branch above.
                    connection.brivoNotificationState == BrivoNotificationState.AwaitCommandResponse -> {
                        connection.brivoConnectionListener?.brivoConnectionActivatedLock(
                            connection,
                            connection.lock
                        )
                        connection.endTransmission()
                    }
                    else -> {
                        // Should never get here.
                        val error =
                            "The brivoNotificationState ${connection.brivoNotificationState} was not expected."
                        Logger.info(
                            BrivoConnectionEvent.UnexpectedState.value,
                            this,
                            error
                        )
                        connection.blePeripheralManager.disconnect()
                        connection.brivoConnectionListener?.brivoConnectionDisconnectedFromLock(
                            connection,
                            connection.lock,
                            UnexpectedResponse(error)
                        )
                    }
                }
            }
            // This branch also records TransmissionFailed as the notification state, which no
            // other error branch here does.
            b[0] == BrivoDataTransferNotification.FailedTransmission.value -> {
                Logger.info(
                    BrivoConnectionEvent.TransmissionFailed.value,
                    this
                )
                connection.brivoNotificationState =
                    BrivoNotificationState.TransmissionFailed
                connection.handler.removeCallbacks(connection.timeoutSequence)
                connection.blePeripheralManager.disconnect()
                connection.brivoConnectionListener?.brivoConnectionDisconnectedFromLock(
                    connection,
                    connection.lock,
                    TransmissionFailed()
                )
            }
            b[0] == BrivoDataTransferNotification.BadCRC.value -> {
                Logger.info(
                    BrivoConnectionEvent.BadCRC.value,
                    this
                )
                connection.handler.removeCallbacks(connection.timeoutSequence)
                connection.blePeripheralManager.disconnect()
                connection.brivoConnectionListener?.brivoConnectionDisconnectedFromLock(
                    connection,
                    connection.lock,
                    BadCRC()
                )
            }
            // The timeout is removed here, and retryTransmission removes it again before
            // resending, so the old timeout cannot fire alongside the resend.
            b[0] == BrivoDataTransferNotification.Repeat.value -> {
                Logger.info(
                    BrivoConnectionEvent.Repeat.value,
                    this
                )
                connection.handler.removeCallbacks(connection.timeoutSequence)
                connection.retryTransmission()
            }
            else -> {
                Logger.info(
                    BrivoConnectionEvent.TransmissionFailed.value,
                    this
                )
                connection.handler.removeCallbacks(connection.timeoutSequence)
                connection.blePeripheralManager.disconnect()
                connection.brivoConnectionListener?.brivoConnectionDisconnectedFromLock(
                    connection,
                    connection.lock,
                    UnexpectedResponse("The value ${b[0]} is unexpected.")
                )
            }
        }
    }

    /**
     * The Brivo exchange is driven only by byte notifications, so JSON results, errors and
     * completions are dropped.
     */
    override fun result(r: JSONObject) {
        // Do nothing
    }

    override fun error(e: JSONObject) {
        // Do nothing
    }


    override fun done(d: JSONObject) {
        // Do nothing
    }
}
