/*
 * A singleton that stands between the app and the Bluetooth system object. bind registers it on
 * the default EventBus, keeps a single listener and sets up scanning with one service-UUID filter,
 * and unbind undoes these steps. Commands such as startFinding, connect and writePacket go
 * straight to Bluetooth and return its status. Results come back as EventBus events handled on the
 * main thread, and each handler turns them into listener callbacks. A connection moves through a
 * fixed chain: the connection event starts profile discovery, discovery turns on notifications for
 * the data-transfer characteristic, and only the descriptor-write event reports connected.
 */
package com.galvavel.leafble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.ParcelUuid
import com.galvavel.leafble.system.Bluetooth
import com.galvavel.leafble.utilities.WlBleResult
import com.galvavel.leafble.utilities.WlReader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID

object WlBluetoothController {

    /**
     * Register listeners to receive events from this controller.
     *
     * @param context Supply desired context for use within the library
     * @param listener Implement this interface to receive events from this controller
     * @param filterNames List of advertising name fragments. Currently unused; scanning filters by service only.
     * */
    fun bind(context: Context, listener: WlBluetoothEventListener, filterNames: ArrayList<String> = arrayListOf("ETHS")) {
        // EventBus rejects a second registration of the same subscriber, so this check lets bind
        // be called again safely.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // A later bind replaces the earlier listener; only one receives callbacks.
        this.listener = listener
        val filters: ArrayList<ScanFilter> = arrayListOf(getEthosFilter())
        Bluetooth.setup(context, filters)
    }

    fun unbind(context: Context) {
        listener = null
        Bluetooth.teardown(context)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Call to receive BLE advertisements containing the credential service
     * */
    fun startFinding(): WlStatus {
        return Bluetooth.startScan()
    }

    /**
     * Cancel the current scanning behavior (if any)
     * */
    fun stopFinding() {
        Bluetooth.stopScan()
    }

    /**
     * Call to connect to a given peripheral
     * */
    fun connect(context: Context, reader: BluetoothDevice): WlStatus {
        return Bluetooth.connect(context, reader)
    }

    /**
     * Call to cancel any pending or active connection.
     * */
    fun disconnect() {
        Bluetooth.disconnect()
    }

    fun writePacket(packet: ByteArray): WlStatus {
        // Every packet goes to the data-transfer characteristic, and the status from Bluetooth is
        // returned unchanged.
        val uuid = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)
        return Bluetooth.writeWithoutResponse(packet, uuid)
    }

    /**
     * Found devices are checked against recent connections to the same device.
     *
     * If you succeed with the data exchange call here so the library won't report the same device
     * as closest for a short while.
     * */
    fun addToAntiPassback() {
        // If no device is current, nothing is recorded.
        Bluetooth.btDevice?.let {
            AntiPassback.add(it)
        }
    }

    @Deprecated("No longer filtering by ad name, just service")
    private fun getEthosFilterForName(name: String): ScanFilter {
        return ScanFilter.Builder().setDeviceName(name).setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    private fun getEthosFilter(): ScanFilter {
        return ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(WlReader.BLE_CRED_SERVICE)).build()
    }

    /*
    **************************************************************************************************
                                    INTERNAL BLE STACK API
    **************************************************************************************************
     */

    private object AntiPassback {
        /**
         * Milliseconds, so a device stays blocked for six seconds after add.
         */
        const val TIMEOUT: Long = 6_000
        /**
         * Keyed by device address. Entries are removed lazily, only when canConnect finds them
         * expired.
         */
        val devices: HashMap<String, Long> = HashMap()

        fun add(device: BluetoothDevice) {
            devices[device.address] = System.currentTimeMillis()
        }

        fun canConnect(device: BluetoothDevice): Boolean {
            if (devices.containsKey(device.address)) {
                val timestamp = devices[device.address]!!
                // For example, with a device added at 10_000, a check at 15_000 gives 16_000 <
                // 15_000, which is false, so the device is blocked. At 16_001 the entry is removed
                // and the device is allowed; at exactly 16_000 it is still blocked.
                if (timestamp + TIMEOUT < System.currentTimeMillis()) {
                    devices.remove(device.address)
                } else {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Null before bind and after unbind, so every handler uses a safe call, and events that arrive
     * then are dropped.
     */
    private var listener: WlBluetoothEventListener? = null

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtAdapterEvent(event: BtAdapterEvent) {
        if (event.isOn()) {
            listener?.bleOn()
        } else {
            listener?.bleOff()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectingEvent(event: BtConnectingEvent) {
        listener?.connecting()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtConnectionEvent(event: BtConnectionEvent) {
        // An error wins over the connected flag, so error() is the only callback for a failed
        // event.
        if (event.getError()) {
            listener?.error()
            return
        }
        if (event.isConnected()) {
            val services = arrayListOf(UUID.fromString(WlReader.BLE_CRED_SERVICE))
            val chars = arrayListOf(UUID.fromString(WlReader.DATA_TRANSFER_CHARAC))
            // Second step of the chain; a status other than OK ends it here with error().
            val status = Bluetooth.discoverProfile(services, chars)
            if (status != WlStatus.OK) {
                listener?.error()
            }
        } else {
            listener?.disconnected()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtServiceDiscoveryEvent(event: BtServiceDiscoveryEvent) {
        if (event.getError()) {
            listener?.error()
            return
        }
        // A null GATT in an otherwise successful event is also reported as error().
        event.getGatt()?.let {
            val uuid = UUID.fromString(WlReader.DATA_TRANSFER_CHARAC)
            Bluetooth.enableNotificationsFor(uuid, it)
        } ?: listener?.error()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtDescriptorEvent(event: BtDescriptorWriteEvent) {
        if (event.getError()) {
            listener?.error()
            return
        }
        // Final step of the chain: connected() fires only after the notification descriptor write
        // succeeds.
        listener?.connected()
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtNotificationEvent(event: BtNotificationEvent) {
        val char = event.getCharacteristic()
        if (char != null) {
            listener?.notification(char.value)
        } else {
            listener?.error()
        }
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanEvent(event: BtScanResultEvent) {
        // A null result, or a device still inside its anti-passback window, falls through to a
        // report of all nulls, meaning there is no usable closest device.
        event.result?.first?.let {
            if (AntiPassback.canConnect(it.device)) {
                listener?.closestDevice(it.device, event.result.second, event.rUid)
                return
            }
        }
        listener?.closestDevice(null, null, null)
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatchBtScanEvent(event: BtBatchScanResultsEvent) {
        val results = event.getAllResults()
        // Batch results are not checked against AntiPassback. They are sorted strongest signal
        // first, so -50 comes before -70.
        val resultsTransformed = results.map {
            WlBleResult(
                it.first.device,
                it.second.toInt(),
                it.third
            )
        }.sortedByDescending { it.rssi }
        listener?.nearbyDevices(ArrayList(resultsTransformed))
    }

    @Deprecated("internal api function")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBtScanningEvent(event: BtScanningEvent) {
        // Mirrors the scan state onto the scanning() and stopped() callbacks.
        if (event.isScanning()) {
            listener?.scanning()
        } else {
            listener?.stopped()
        }
    }
}
