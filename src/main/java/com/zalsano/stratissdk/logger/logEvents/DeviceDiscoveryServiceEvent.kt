/*
 * Defines discovery-service events with codes 100 to 104. Each is a LogEvent template with
 * category "DeviceDiscoveryServiceEvent" and no lock attached.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class DeviceDiscoveryServiceEvent(internal val value: LogEvent) {
    Initiated(LogEvent(100, "DeviceDiscoveryServiceEvent", "Initiated")),
    Stopped(LogEvent(101, "DeviceDiscoveryServiceEvent", "Stopped")),
    Error(LogEvent(102, "DeviceDiscoveryServiceEvent", "Error")),
    DevicesDiscovered(LogEvent(103, "DeviceDiscoveryServiceEvent", "DevicesDiscovered")),
    DevicesOutOfRange(LogEvent(104, "DeviceDiscoveryServiceEvent", "DevicesOutOfRange"))
}
