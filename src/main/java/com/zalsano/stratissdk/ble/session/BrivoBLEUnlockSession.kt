/*
 * Drives one unlock attempt against a Brivo BLE lock and reports the outcome to a single callback,
 * first as STARTED and then as COMPLETE. performUnlockSequence registers the session as the
 * peripheral manager's connection and MTU listener and starts the connect. On connect, a
 * BrivoConnection is built and the data-transfer notifications are routed to it. After the MTU
 * change, the session subscribes to those notifications and hands control to the connection. The
 * connection reports back through the BrivoConnectionListener methods, and each of them ends the
 * attempt with COMPLETE, as do connect and MTU failures.
 */
package com.zalsano.stratissdk.ble.session

import com.zalsano.stratissdk.ble.connection.BLECallback
import com.zalsano.stratissdk.ble.connection.BrivoCallbackHandler
import com.zalsano.stratissdk.ble.connection.BrivoConnection
import com.zalsano.stratissdk.ble.connection.BrivoConnectionListener
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManagerConnectionListener
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManagerMTUListener
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.ble.utils.BLETypes
import com.zalsano.stratissdk.constants.BLEServiceID
import com.zalsano.stratissdk.constants.BrivoWriteCharacteristic
import com.zalsano.stratissdk.error.ActivationFailed
import com.zalsano.stratissdk.error.BleConnectionFailed
import com.zalsano.stratissdk.error.BrivoBLEError
import com.zalsano.stratissdk.error.DeviceActivationServiceError
import com.zalsano.stratissdk.listener.DeviceActivationEvent
import com.zalsano.stratissdk.model.lock.BrivoBLELock
import java.util.UUID

internal class BrivoBLEUnlockSession(

    private val lock: BrivoBLELock,
    private val blePeripheralManager: BLEPeripheralManager

) : BLEPeripheralManagerConnectionListener, BLEPeripheralManagerMTUListener,
    BrivoConnectionListener {

    /**
     * Wraps the caller's callback; it is null before performUnlockSequence and after the first
     * COMPLETE, so the safe calls drop any later report.
     */
    private var activateCallback: ((DeviceActivationEvent, DeviceActivationServiceError?) -> Unit)? =
        null
    /**
     * Created only when the link comes up; until then the MTU handler has nothing to hand off to
     * and skips the exchange.
     */
    private var connection: BrivoConnection? = null

    // MTU requested from the lock once connected
    private val brivoMTUValue = 200

    internal fun performUnlockSequence(callback: (DeviceActivationEvent, DeviceActivationServiceError?) -> Unit) {

        // Cleared on the first COMPLETE, so a timer or a late disconnect cannot report a second outcome.
        activateCallback = { event, error -> if (event == DeviceActivationEvent.COMPLETE) activateCallback = null; callback(event, error) }

        // Without a device there is nothing to connect to, so the raw callback gets COMPLETE with
        // ActivationFailed and STARTED is never sent.
        if (lock.bluetoothDevice != null) {
            blePeripheralManager.connectionListener = this
            blePeripheralManager.mtuListener = this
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

        // STARTED is sent after the connect is issued and goes through the unwrapped callback, so
        // it never touches activateCallback.
        callback.invoke(DeviceActivationEvent.STARTED, null)
    }

    override fun blePeripheralManagerDidConnect(blePeripheralManager: BLEPeripheralManager) {

        // A new connection is made for each successful link; it reports activation or disconnect
        // back to this session through the listener set next.
        connection = BrivoConnection(lock, blePeripheralManager)
        connection?.brivoConnectionListener = this

        val callbackMethods = hashMapOf<UUID, BLECallback?>()
        connection?.let {

            // Only the data-transfer characteristic is routed, and this whole map is assigned as
            // the manager's notification callbacks.
            callbackMethods[BrivoWriteCharacteristic.DataTransferCharacteristicUUID.uuidValue] =
                BrivoCallbackHandler(it)
            blePeripheralManager.notificationCallbacks = callbackMethods
        }

        // Requests a 200-byte MTU on the session's own manager; the exchange does not begin until
        // blePeripheralManagerMTUChanged answers.
        this.blePeripheralManager.setLockMTU(brivoMTUValue)
    }

    override fun blePeripheralManagerDidFailToConnect(
        blePeripheralManager: BLEPeripheralManager,
        error: DeviceActivationServiceError?
    ) {

        activateCallback?.invoke(DeviceActivationEvent.COMPLETE, error)
    }

    override fun blePeripheralManagerMTUChanged(
        blePeripheralManager: BLEPeripheralManager,
        error: Exception?
    ) {

        // Any MTU error ends the attempt with BleConnectionFailed, using the exception's message
        // or a fixed text when it has none.
        error?.let {
            activateCallback?.invoke(
                DeviceActivationEvent.COMPLETE, BleConnectionFailed(
                    it.localizedMessage
                        ?: "blePeripheralManagerMTUChanged failure"
                )
            )

            return
        }

        connection?.let {
            this.blePeripheralManager.queueCommand(
                BLECommand(
                    BrivoCallbackHandler(it),
                    BLEServiceID.BrivoServiceID.uuidValue,
                    BrivoWriteCharacteristic.DataTransferCharacteristicUUID.uuidValue,
                    null,
                    BLETypes.REGISTER_NOTIFY
                )
            )

            // Register for notifications, then start the exchange with the lock.
            it.sendServerCommand()
        }
    }

    override fun brivoConnectionActivatedLock(brivoConnection: BrivoConnection, lock: BrivoBLELock) {

        activateCallback?.invoke(DeviceActivationEvent.COMPLETE, null)
    }

    override fun brivoConnectionDisconnectedFromLock(
        brivoConnection: BrivoConnection,
        lock: BrivoBLELock,
        error: BrivoBLEError
    ) {

        // Every disconnect reported by the connection counts as a failure here; success is only
        // signalled through brivoConnectionActivatedLock.
        activateCallback?.invoke(
            DeviceActivationEvent.COMPLETE, ActivationFailed(
                error.localizedMessage ?: "brivoConnectionDisconnectedFromLock"
            )
        )
    }
}
