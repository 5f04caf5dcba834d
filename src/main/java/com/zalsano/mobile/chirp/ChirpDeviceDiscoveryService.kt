package com.zalsano.mobile.chirp

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.RemoteException
import com.zalsano.stratissdk.StratisSDK
import com.zalsano.stratissdk.error.StratisError
import com.zalsano.stratissdk.error.StratisErrorCode
import com.zalsano.stratissdk.logger.LogLevel
import com.zalsano.stratissdk.logger.logEvents.LogEvent
import com.zalsano.stratissdk.model.lock.ChirpLock
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * A service that uses BLE Ranging to discover nearby locks.
 */
class ChirpDeviceDiscoveryService(
    private var stratisSDK: StratisSDK,
    private val context: Context,
): BeaconConsumer {
    @ExperimentalUnsignedTypes
    // Object used for beacon ranging.
    private val beaconManager = BeaconManager.getInstanceForApplication(context)
    // Layout of packets for an iBeacon.
    private val iBeaconLayout = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    // Object used for parsing beacons with the layout above.
    private val iBeaconParser = BeaconParser().setBeaconLayout(iBeaconLayout)
    // The devices that are currently nearby.
    private var devices: Collection<ChirpLock> = listOf()
    // Maps beacon UUID -> Chirp device.
    private var devicesByBeaconId: HashMap<String, ChirpLock> = hashMapOf()
    internal var listener: ChirpDiscoveryServiceListener? = null
    @ExperimentalUnsignedTypes
    /**
     * Begin scanning for CHIRP devices within range and when devices are detected notify the onDiscovered method in
     * the listener.
     */
    internal fun discoverDevices(devices: Collection<ChirpLock>) {
        stratisSDK.logEvent(ChirpDeviceDiscoveryServiceEvent.Initiated.value, LogLevel.Info, null)

        // Set the list of devices that are currently within the users range.
        this.devices = devices.onEach {
            // Every passed device is marked available and sent to the listener before any beacon
            // is seen.
            it.isAvailable = true
        }
        // Notify the proxy that some devices were discovered.
        listener?.deviceDiscoveryServiceDiscoveredDevices(this, devices = this.devices)

        // Setup ranging to detect devices.
        beaconManager.bind(this)
        // Add the beacon parser
        beaconManager.beaconParsers.add(iBeaconParser)
        // Add new range notifier.
        beaconManager.addRangeNotifier(object: RangeNotifier {
            override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>, region: Region?) {
                // An empty batch from a ranging cycle changes nothing.
                if(beacons.isNotEmpty()) {
                    val devicesWithUpdatedRSSIs: MutableList<ChirpLock> = mutableListOf()

                    for (beacon in beacons) {
                        // The first identifier is the 16-byte UUID from bytes 4-19 of the layout;
                        // its string form must equal the uuid keys stored in startRanging.
                        val beaconId = beacon.identifiers.first().toString()
                        val device = devicesByBeaconId[beaconId]
                        // An unknown RSSI counts as 0; changes within +/-10 are ignored.
                        if (device != null && (beacon.rssi !in ((device.rssi ?: 0).toInt()-10)..((device.rssi ?: 0).toInt()+10) )) {

                            // RSSI changed.
                            stratisSDK.logEvent(LogEvent.builder(
                                ChirpDeviceDiscoveryServiceEvent.RSSIUpdated.value,
                                device
                            ), LogLevel.Info, "RSSI changed from ${device.rssi}) -> ${beacon.rssi}")

                            // Storing the new value recenters the band: from -60, readings of -65
                            // and -69 are ignored, and -71 is logged and becomes the new center.
                            device.rssi = beacon.rssi
                            devicesWithUpdatedRSSIs.add(device)
                        }
                    }
                    // Let the proxy know that one or more devices had new RSSI values.
                    if (devicesWithUpdatedRSSIs.isNotEmpty()) {
                        // Only devices whose RSSI moved past the band are sent; no call happens
                        // when none did.
                        listener?.deviceDiscoveryServiceUpdatedRSSI(
                            this@ChirpDeviceDiscoveryService,
                            devices = devicesWithUpdatedRSSIs
                        )
                    }
                }
            }
        })
        // Begin ranging for CHIRP Beacons.
        startRanging()
    }

    /**
     * Use the devices known to us and begin ranging for their beacons. During ranging we will try to get the RSSI
     * of each device by using the beacons that each device has. If we detect a known beacon map it to a device and
     * get its RSSI value.
     */
    @ExperimentalUnsignedTypes
    private fun startRanging() {
        // A RemoteException ends the whole loop, so devices after the failing one get no regions;
        // it is reported as LOCATION_SERVICE_UNAVAILABLE.
        try {
            // Map beacon UUIDs to their devices.
            for (_device in devices) {
                // Devices with no meta or no beacons are never mapped, so they stay available but
                // never get RSSI updates.
                for (beacon in _device.meta?.beacons.orEmpty()){
                    // A uuid shared by two devices maps to the one iterated last.
                    devicesByBeaconId[beacon.uuid] = _device
                    // Range and monitor for the iBeacons.
                    val region = Region(beacon.beaconId, null, null, null)
                    beaconManager.startRangingBeaconsInRegion(region)
                    beaconManager.startMonitoringBeaconsInRegion(region)
                }
             }
        } catch(e: RemoteException) {
            val message = "The BLE ranging mechanism has failed. ${e.localizedMessage}"
            val error = StratisError(StratisErrorCode.LOCATION_SERVICE_UNAVAILABLE, message)
            listener?.deviceDiscoveryEncounteredError(this, error)
            stratisSDK.logEvent(ChirpDeviceDiscoveryServiceEvent.Error.value, LogLevel.Error, message)
        }
    }

    //region BeaconConsumer
    override fun getApplicationContext(): Context {
        return context
    }

    override fun onBeaconServiceConnect() {
    }

    override fun unbindService(serviceConnection: ServiceConnection?) {
    }

    override fun bindService(
        intent: Intent,
        serviceConnection: ServiceConnection,
        mode: Int
    ): Boolean {
        return true
    }
    //endregion
}
