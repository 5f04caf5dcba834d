/*
 * Manages one GATT client connection to a BLE lock: it opens the connection, retries early drops,
 * discovers services and reports the outcome to a connection listener. It also runs characteristic
 * writes and notification registrations one at a time. Each command goes from queueCommand to
 * processCommands and then to writeCharacteristic or registerNotifyCallback. The bleProcessing
 * flag marks the single in-flight slot, and commandCompleted frees it, called either from the
 * matching GATT callback or from a failure path. setDevice must come before connect, and every
 * reconnect or disconnect drops the queue and fails any pending write callback.
 */
package com.zalsano.stratissdk.ble.manager

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build

import com.zalsano.stratissdk.ble.connection.BLECallback
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.ble.utils.BLETypes
import com.zalsano.stratissdk.ble.utils.BLEUtils
import com.zalsano.stratissdk.error.BleConnectionFailed
import com.zalsano.stratissdk.extensions.hexEncodedString
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.BLEEvent
import com.zalsano.stratissdk.logger.logEvents.LockActivationSequenceEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.BLELock

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONObject

/**
 * Registers itself as the BluetoothGattCallback for the client it opens, so every event for that
 * connection arrives in the overrides below.
 */
class BLEPeripheralManager(private val context: Context) : BluetoothGattCallback() {
    /**
     * Looks up the configuration descriptor whose write asks the peripheral to start sending
     * notifications or indications.
     */
    private val clientCharacteristicConfigurationUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Counts non-connected state changes; retries are allowed while this is below 5 and no
     * connection has succeeded yet, and peripheralDisconnected resets it to 0.
     */
    private var disconnectCount = 0
    /**
     * Set by the first successful connection; nothing here clears it, so later drops on this
     * instance are not retried.
     */
    private var didConnect = false

    private var connected = false
    private var connecting = false
    private var autoconnect = true
    /**
     * True while one command waits for its GATT callback; processCommands starts nothing new until
     * commandCompleted clears it.
     */
    private var bleProcessing = false

    private var device: BLELock? = null
    private var bleDeviceId: String? = null
    private var bluetoothDevice: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    /**
     * Callback of the write in flight; onCharacteristicWrite answers it, or callbackCleanup fails
     * it on teardown.
     */
    private var writeCallback: BLECallback? = null

    /**
     * Declared var so queueCleanup can swap in an empty queue instead of draining it.
     */
    private var commandQueue = ConcurrentLinkedQueue<BLECommand>()
    private val bleUtils = BLEUtils()
    internal var connectionListener: BLEPeripheralManagerConnectionListener? = null
    internal var mtuListener: BLEPeripheralManagerMTUListener? = null
    /**
     * Filled by the owner of this manager; onCharacteristicChanged sends each notification to the
     * entry keyed by its characteristic UUID.
     */
    internal var notificationCallbacks = HashMap<UUID, BLECallback?>()

    /**
     * Closes any previous client, resets the queue and any pending write, then opens a new
     * connection; the result arrives later in onConnectionStateChange, not as a return value.
     */
    private fun gattConnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null

        connected = false
        connecting = true

        // The queue is cleared first because callbackCleanup calls commandCompleted, which would
        // otherwise start an old queued command on the dying connection.
        queueCleanup()
        callbackCleanup()

        if (bluetoothDevice != null) {
            // From Android M onward the LE transport is requested explicitly; older versions use
            // the overload without a transport argument.
            gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothDevice!!.connectGatt(
                    context,
                    autoconnect,
                    this,
                    BluetoothDevice.TRANSPORT_LE
                )
            } else {
                bluetoothDevice!!.connectGatt(
                    context,
                    autoconnect,
                    this
                )
            }
        } else {
            // With no device set, nothing is opened and no listener is called; only the log
            // records the attempt.
            Logger.info(
                LogEvent.builder(BLEEvent.ConnectionFailure.value, device),
                this
            )
        }
    }

    /**
     * The flag becomes connectGatt's autoConnect argument, and it also decides whether
     * peripheralDisconnected closes the client.
     */
    fun connect(auto: Boolean) {
        autoconnect = auto
        gattConnect()
    }

    /**
     * Must run before connect, which reads bluetoothDevice.
     */
    fun setDevice(device: BLELock) {
        this.device = device
        bluetoothDevice = device.bluetoothDevice
        bleDeviceId = bluetoothDevice?.address
    }

    /**
     * App-initiated teardown; it closes the client right away and tells no listener.
     */
    fun disconnect() {
        Logger.info(
            LogEvent.builder(BLEEvent.DisconnectRequested.value, device),
            this
        )
        connected = false
        connecting = false
        gatt?.disconnect()
        gatt?.close()
        gatt = null

        queueCleanup()
        callbackCleanup()
    }

    /**
     * Final handling of a drop once retrying has ended. With autoconnect set the client stays open
     * so its connection attempt lives on; otherwise the client is closed.
     */
    private fun peripheralDisconnected() {
        connected = false
        connecting = false
        disconnectCount = 0
        if (!autoconnect) {
            gatt?.disconnect()
            gatt?.close()
            gatt = null
        }
        Logger.info(
            LogEvent.builder(BLEEvent.Disconnected.value, device),
            this
        )
        queueCleanup()
        callbackCleanup()
    }

    /**
     * Returns false when there is no client; the outcome of an accepted request arrives in
     * onMtuChanged.
     */
    internal fun setLockMTU(mtu: Int): Boolean {
        return gatt?.requestMtu(mtu) ?: false
    }


    //region GATTCallbacks
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        // The listener hears of a connection only after discovery succeeds, not at the connected
        // state change.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Logger.info(
                LogEvent.builder(BLEEvent.DidDiscoverServices.value, device),
                this
            )
            connectionListener?.blePeripheralManagerDidConnect(this)
        } else {
            // Service discovery failed, disconnect the device
            disconnect()
            val error = BleConnectionFailed("BLEGatt status: $status")
            Logger.error(
                LogEvent.builder(BLEEvent.DidDiscoverServices.value, device),
                this,
                error
            )
            connectionListener?.blePeripheralManagerDidFailToConnect(this, error)
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Keeps the client handed to this callback, since queued commands use this.gatt.
        this.gatt = gatt

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Logger.info(
                LogEvent.builder(LockActivationSequenceEvent.Connected.value, device),
                this
            )
            Logger.info(
                LogEvent.builder(BLEEvent.ConnectionSuccess.value, device),
                this
            )
            didConnect = true
            connected = true
            connecting = false
            // The connection continues in onServicesDiscovered.
            gatt.discoverServices()
        } else {
            // Status 133 goes straight to the listener as a failure: there is no retry, no change
            // to disconnectCount and no reset of the state flags.
            if (status == 133) {
                val error = BleConnectionFailed("BLEGatt status: $status")
                Logger.error(
                    LogEvent.builder(BLEEvent.ConnectionFailure.value, device),
                    this,
                    error
                )
                connectionListener?.blePeripheralManagerDidFailToConnect(this, error)
            } else {
                connected = false
                // Before any success, failures 1 to 4 leave the count below 5 and reconnect; the
                // fifth makes it 5 and ends in peripheralDisconnected.
                disconnectCount++
                if (disconnectCount < 5 && !didConnect) {
                    Logger.info(
                        LogEvent.builder(BLEEvent.ConnectionRetry.value, device),
                        "Retry number $disconnectCount"
                    )
                    gattConnect()
                } else {
                    Logger.info(
                        LogEvent.builder(BLEEvent.ConnectionFailure.value, device),
                        this, "GATT_STATE: $newState"
                    )
                    peripheralDisconnected()
                }
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)

        Logger.info(
            LogEvent.builder(BLEEvent.CharacteristicChanged.value, device),
            this,
            characteristic.value.hexEncodedString()
        )

        // The raw value goes to the registered callback; characteristics with no entry are only
        // logged.
        notificationCallbacks[characteristic.uuid]?.result(characteristic.value)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, status)
        Logger.info(
            LogEvent.builder(BLEEvent.CharacteristicRead.value, device),
            this,
            "${characteristic.uuid}, ${characteristic.value}"
        )
        // Reads are not started by processCommands, but this still frees the slot and runs the
        // next command.
        commandCompleted()
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        Logger.info(
            LogEvent.builder(BLEEvent.CharacteristicWrite.value, device),
            this,
            "${characteristic.uuid}, ${characteristic.value.hexEncodedString()}"
        )

        // This is null when no write is pending, for example after callbackCleanup has already
        // failed it.
        if (writeCallback != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeCallback?.result(JSONObject())
                writeCallback?.done()
            } else {
                writeCallback?.error(JSONObject())
                writeCallback?.done()
            }
            // Cleared before commandCompleted so the next write can install its own callback.
            writeCallback = null
        }
        commandCompleted()
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // Ends a registration started by registerNotifyCallback; the status is not checked and the
        // command's callback is not called on success.
        commandCompleted()
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        Logger.info(
            LogEvent.builder(BLEEvent.DidReadRSSI.value, device),
            this
        )
        commandCompleted()
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        // The new MTU value is not passed on; success is signalled by a null error.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mtuListener?.blePeripheralManagerMTUChanged(this, null)
        } else {
            mtuListener?.blePeripheralManagerMTUChanged(this, Exception("GATT status is $status"))
        }
    }
    //endregion

    //region Queue handling
    private fun registerNotifyCallback(bleCommand: BLECommand) {
        // The local copy lets the null checks below smart-cast.
        val gatt = this.gatt
        val service = gatt?.getService(bleCommand.serviceUUID)
        val characteristic = service?.let {
            bleUtils.findNotifyCharacteristic(
                it,
                bleCommand.characteristicUUID
            )
        }
        if (gatt != null && characteristic != null) {
            // This enables local delivery only; the descriptor write below asks the peripheral to
            // send.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Logger.error(
                    LogEvent.builder(BLEEvent.CharacteristicInvalid.value, device),
                    this,
                    "Failed to register notification for ${bleCommand.characteristicUUID}"
                )
                bleCommand.callbackContext?.error(JSONObject())
                commandCompleted()
                return
            }

            val descriptor = characteristic.getDescriptor(clientCharacteristicConfigurationUUID)
            if (descriptor != null) {
                // When both properties are set, notification wins over indication.
                if (characteristic.properties.and(BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else if (characteristic.properties.and(BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                } else {
                    // The write below still goes ahead after this log.
                    Logger.error(
                        LogEvent.builder(BLEEvent.CharacteristicInvalid.value, device),
                        this,
                        "Characteristic ${bleCommand.characteristicUUID} does not have " +
                                "NOTIFY or INDICATE property set"
                    )
                }

                // On success the slot stays taken until onDescriptorWrite calls commandCompleted.
                if (!gatt.writeDescriptor(descriptor)) {
                    commandCompleted()
                    Logger.error(
                        LogEvent.builder(BLEEvent.CharacteristicInvalid.value, device),
                        this,
                        "Failed to set client characteristic notification for ${bleCommand.characteristicUUID}"
                    )
                    bleCommand.callbackContext?.error(JSONObject())
                }
                return
            }
        }
        // No client, characteristic or configuration descriptor: no onDescriptorWrite will come,
        // so the caller is failed and the slot released here.
        bleCommand.callbackContext?.error(JSONObject())
        commandCompleted()
    }

    private fun writeCharacteristic(bleCommand: BLECommand) {
        if (gatt != null) {
            val service = gatt!!.getService(bleCommand.serviceUUID)
            if (service != null) {
                val characteristic = bleUtils.findWritableCharacteristic(
                    service, bleCommand.characteristicUUID, bleCommand.type
                )
                if (characteristic != null) {
                    // Set before the write so that onCharacteristicWrite can find it.
                    writeCallback = bleCommand.callbackContext
                    characteristic.value = bleCommand.data
                    characteristic.writeType = bleCommand.type
                    // A rejected write gets no callback, so it is undone, failed and the slot
                    // freed here.
                    if (gatt!!.writeCharacteristic(characteristic) == false) {
                        writeCallback = null
                        bleCommand.callbackContext?.error(JSONObject())
                        commandCompleted()
                    }
                    return
                }
            }
        } else {
            print("gatt is null")
        }
        // No client, service or characteristic: no onCharacteristicWrite will come, so the caller
        // is failed and the slot released here.
        bleCommand.callbackContext?.error(JSONObject())
        commandCompleted()
    }

    /**
     * When a command is already in flight, the new one waits until commandCompleted picks it up.
     */
    internal fun queueCommand(command: BLECommand) {
        commandQueue.add(command)
        if (!bleProcessing) {
            processCommands()
        }
    }

    /**
     * Replacing the queue drops pending commands without calling their callbacks.
     */
    private fun queueCleanup() {
        bleProcessing = false
        commandQueue = ConcurrentLinkedQueue()
    }

    /**
     * Only a pending write has a stored callback to fail; an in-flight registration is not
     * answered here.
     */
    private fun callbackCleanup() {
        if (writeCallback != null) {
            writeCallback?.error(JSONObject())
            writeCallback?.done()
            writeCallback = null
            commandCompleted()
        }
    }

    private fun commandCompleted() {
        bleProcessing = false
        processCommands()
    }

    /**
     * Takes one command at a time; an empty queue leaves bleProcessing false.
     */
    private fun processCommands() {
        if (bleProcessing) {
            return
        }
        val command = commandQueue.poll() ?: return

        // Write command types
        if (listOf(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).contains(command.type)
        ) {
            bleProcessing = true
            writeCharacteristic(command)
        } else if (command.type == BLETypes.REGISTER_NOTIFY) {
            bleProcessing = true
            registerNotifyCallback(command)
        } else {
            // The command has already been polled, so it is lost, and the exception reaches
            // whoever called queueCommand or commandCompleted.
            throw RuntimeException("Unexpected BLE Command type ${command.type}")
        }
    }
    //endregion
}
