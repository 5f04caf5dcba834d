package com.zalsano.mobile.chirp

import com.zalsano.stratissdk.logger.logEvents.LogEvent

/**
 * Codes 13400 to 13402 share one scope; the service passes each entry's value to
 * StratisSDK.logEvent.
 */
@ExperimentalUnsignedTypes
enum class ChirpDeviceDiscoveryServiceEvent(internal val value: LogEvent) {
    /**
     * The Chirp discovery service has started.
     */
    Initiated(LogEvent(
        code = 13400,
        category = "ChirpDeviceDiscoveryServiceEvent",
        type = "Initiated"
    )),
    /**
     * The Chirp discovery service has encountered an error.
     */
    Error(LogEvent(
        code = 13401,
        category = "ChirpDeviceDiscoveryServiceEvent",
        type = "Error"
    )),
    /**
     * The Chirp discovery service updated the RSSI value of a discovered BLE Chirp device.
     */
    RSSIUpdated(LogEvent(
        code = 13402,
        category = "ChirpDeviceDiscoveryServiceEvent",
        type = "RSSIUpdated"
    )),
}
