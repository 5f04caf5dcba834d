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
        value = 13400,
        scope = "ChirpDeviceDiscoveryServiceEvent",
        message = "Initiated"
    )),
    /**
     * The Chirp discovery service has encountered an error.
     */
    Error(LogEvent(
        value = 13401,
        scope = "ChirpDeviceDiscoveryServiceEvent",
        message = "Error"
    )),
    /**
     * The Chirp discovery service updated the RSSI value of a discovered BLE Chirp device.
     */
    RSSIUpdated(LogEvent(
        value = 13402,
        scope = "ChirpDeviceDiscoveryServiceEvent",
        message = "RSSIUpdated"
    )),
}
