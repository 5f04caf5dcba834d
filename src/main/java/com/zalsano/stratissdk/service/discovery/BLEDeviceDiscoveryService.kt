/*
 * Runs a low-latency Bluetooth LE scan and matches each decoded lock advertisement by serial
 * number against the locks passed to discoverDevices. Every matched sighting refreshes the lock in
 * a BLERangeTracker. The first sighting makes the lock actionable, stores its advertisement,
 * device and signal strength, and reports it as discovered. Later sightings only report signal
 * changes of more than 5. When the tracker purges stale locks, the service marks them
 * non-actionable and reports them as out of range, so a lock that reappears is reported as
 * discovered again. discoverDevices must run first, because it sets the collection and the scanner
 * that stopDiscovery stops.
 */
package com.zalsano.stratissdk.service.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build

import com.zalsano.stratissdk.ble.decoding.BLEAdvertisementDecoder
import com.zalsano.stratissdk.error.ScanError
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.BLEEvent
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.BLELock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.model.lock.StratisLockAdvertisementData
import com.zalsano.stratissdk.model.lock.StratisLockCollection

import kotlin.LazyThreadSafetyMode

class BLEDeviceDiscoveryService(
    private val context: Context
): DiscoveryService, ScanCallback(), BLERangeTrackerListener {

    internal var listener: DiscoveryServiceListener? = null
    private var bluetoothScanner: BluetoothLeScanner? = null
    private val bleAdvertisementDecoder = BLEAdvertisementDecoder()
    private var filters: List<ScanFilter> = ArrayList()

    private var stratisLockCollection: StratisLockCollection = StratisLockCollection(ArrayList())
    private val bleRangeTracker = BLERangeTracker()
    /**
     * The adapter is fetched once from the system BluetoothManager, under a lock. It is null on
     * devices without Bluetooth, and then no scan starts or stops.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    init {
        // The service listens to its own tracker, so locks that go stale come back through
        // bleRangeTrackedPurgedOutOfRangeDevices.
        bleRangeTracker.listener = this
    }

    override fun discoverDevices(devices: Collection<StratisLock>) {
        // Replaces the known locks. Advertisements whose serial number is not in this collection
        // are ignored.
        this.stratisLockCollection = StratisLockCollection(devices)
        this.bluetoothScanner = bluetoothAdapter?.bluetoothLeScanner
        Logger.info(BLEEvent.ScanStarted.value, this)

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .also {
                // setNumOfMatches exists only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    it.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                }
            }.build()
        // If no scanner is available, no scan starts and no error is reported.
        bluetoothScanner?.startScan(filters, settings, this)
    }

    internal fun stopDiscovery() {
        Logger.info(BLEEvent.ScanStopped.value, this)
        // stopScan runs only while the adapter exists and is enabled.
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            bluetoothScanner?.stopScan(this)
        }
    }

    /**
     * A result without a scan record, or one that does not decode as a lock advertisement, is
     * dropped.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        result.scanRecord?.let { record ->
            bleAdvertisementDecoder.decodeAdvertisementData(record)?.let { data ->
                handleStratisLockAdvertisementData(data, result)
                return
            }
        }
    }

    private fun handleStratisLockAdvertisementData(advertisementData: StratisLockAdvertisementData, result: ScanResult) {
        this.stratisLockCollection.lockWithSerialNumber(advertisementData.serialNumber)?.let { lock ->
            bleRangeTracker.addOrUpdateDevice(lock)
            if (lock.isActionable) {
                lock.rssi.also { currentRSSI ->
                    if (currentRSSI == null) {
                        lock.rssi = result.rssi
                        Logger.info(LogEvent.builder(BLEEvent.RSSIUpdated.value, lock), this)
                        listener?.deviceDiscoveryServiceUpdatedRSSI(this, arrayListOf(lock))
                    } else {
                        // With a stored RSSI of -60 the range is -65..-55. A reading of -58
                        // changes nothing, while -67 updates the lock and notifies the listener.
                        val range = IntRange(currentRSSI.toInt() - 5, currentRSSI.toInt() + 5)
                        if (!range.contains(result.rssi)) { //Notifying of RSSI readouts, only when there is a significant change
                            Logger.info(LogEvent.builder(BLEEvent.RSSIUpdated.value, lock), this)
                            lock.rssi = result.rssi
                            listener?.deviceDiscoveryServiceUpdatedRSSI(this, arrayListOf(lock))
                        }
                    }
                }
            } else {
                // This branch runs on the first sighting, or after the lock was purged as out of
                // range.
                lock.isActionable = true
                lock.advertisementData = advertisementData
                lock.bluetoothDevice = result.device
                lock.rssi = result.rssi
                Logger.info(BLEEvent.ScannedDevice.value, this, "${lock.name} ${lock.advertisementData?.serialNumber}")
                listener?.deviceDiscoveryServiceDiscoveredDevices(this, arrayListOf(lock))
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        // SCAN_FAILED_ALREADY_STARTED is inherited from ScanCallback.
        if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
            //no-op -- an already started scan is not reported as an error
        } else {
            val error = ScanError("Scan failed with: $errorCode")
            Logger.error(BLEEvent.ScanError.value, this, error)
            listener?.deviceDiscoveryEncounteredError(this, error)
        }
    }

    override fun bleRangeTrackedPurgedOutOfRangeDevices(rangeTracker: BLERangeTracker, devices: Collection<BLELock>) {
        // Clearing isActionable sends the next sighting of the lock through the discovery branch
        // again.
        devices.forEach { bleLock -> bleLock.isActionable = false }
        listener?.deviceDiscoveryServiceDevicesOutOfRange(this, devices)
    }
}
