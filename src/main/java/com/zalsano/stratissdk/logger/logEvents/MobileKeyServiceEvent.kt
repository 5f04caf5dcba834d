/*
 * Lists mobile-key service events with codes 14400 to 14407, covering key generation, retrieval
 * and provisioning plus reader scanning. Each is a LogEvent template with category
 * "MobileKeyServiceEvent" and no lock.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class MobileKeyServiceEvent(internal val value: LogEvent) {
    Initiated(LogEvent(14400, "MobileKeyServiceEvent", "Initiated")),
    Error(LogEvent(14401, "MobileKeyServiceEvent", "Error")),
    MobileKeyGenerated(LogEvent(14402, "MobileKeyServiceEvent", "MobileKeyGenerated")),
    MobileKeyRetrieved(LogEvent(14403, "MobileKeyServiceEvent", "MobileKeyRetrieved")),
    MobileKeyProvisioned(LogEvent(14404, "MobileKeyServiceEvent", "MobileKeyProvisioned")),
    Scanning(LogEvent(14405, "MobileKeyServiceEvent", "Scanning")),
    StoppedScanning(LogEvent(14406, "MobileKeyServiceEvent", "StoppedScanning")),
    NearbyReaders(LogEvent(14407, "MobileKeyServiceEvent", "NearbyReaders"))
}
