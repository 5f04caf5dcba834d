/*
 * Lists DormaKaba discovery events in two code blocks, 17010 to 17017 and 17700 to 17702. Each is
 * a lock-less LogEvent template under category "DormaKabaDeviceDiscoveryEvent".
 */
package com.zalsano.stratissdk.logger.logEvents

enum class DormaKabaDeviceDiscoveryEvent(internal val value: LogEvent) {
    LegicManagerStarted(LogEvent(17010, "DormaKabaDeviceDiscoveryEvent", "LegicManagerStarted")),
    Initializing(LogEvent(17011, "DormaKabaDeviceDiscoveryEvent", "Initializing")),
    Failure(LogEvent(17012, "DormaKabaDeviceDiscoveryEvent", "Failure")),
    UnregisterStarted(LogEvent(17013, "DormaKabaDeviceDiscoveryEvent", "UnregisterStarted")),
    UnregisterDone(LogEvent(17014, "DormaKabaDeviceDiscoveryEvent", "UnregisterDone")),
    BackendSyncStarted(LogEvent(17015, "DormaKabaDeviceDiscoveryEvent", "BackendSyncStarted")),
    BackendSyncDone(LogEvent(17016, "DormaKabaDeviceDiscoveryEvent", "BackendSyncDone")),
    RegistrationTokenReceived(LogEvent(17017, "DormaKabaDeviceDiscoveryEvent", "RegistrationTokenReceived")),
    /**
     * The type string here is "RfInterfaceSupported", not the constant name, so anything matching
     * on the type text must use that spelling.
     */
    RfInterfaceSupport(LogEvent(17700, "DormaKabaDeviceDiscoveryEvent", "RfInterfaceSupported")),
    NeonFileInfo(LogEvent(17701, "DormaKabaDeviceDiscoveryEvent", "NeonFileInfo")),
    BackendFileChangedEvent(LogEvent(17702, "DormaKabaDeviceDiscoveryEvent", "BackendFileChangedEvent"))
}
