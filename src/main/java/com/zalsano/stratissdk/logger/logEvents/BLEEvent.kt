/*
 * Names Bluetooth Low Energy scan, connection and characteristic events as LogEvent templates with
 * codes from 12100 to 12117, category "BLEEvent" and no lock attached. LogEvent.builder can copy
 * any of them into a new LogEvent that carries a lock.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class BLEEvent(internal val value: LogEvent) {
    ScanStarted(LogEvent(12100, "BLEEvent", "ScanStarted")),
    ScannedDevice(LogEvent(12101, "BLEEvent", "ScannedDevice")),
    RSSIUpdated(LogEvent(12102, "BLEEvent", "RSSIUpdated")),
    /**
     * No constant in this enum uses code 12103; the numbering resumes at 12104.
     */
    ScanError(LogEvent(12104, "BLEEvent", "ScanError")),
    ScanStopped(LogEvent(12105, "BLEEvent", "ScanStopped")),
    DisconnectRequested(LogEvent(12106, "BLEEvent", "DisconnectRequested")),
    ConnectionFailure(LogEvent(12107, "BLEEvent", "ConnectionFailure")),
    ConnectionSuccess(LogEvent(12108, "BLEEvent", "ConnectionSuccess")),
    ConnectionRetry(LogEvent(12109, "BLEEvent", "ConnectionRetry")),
    CharacteristicChanged(LogEvent(12110, "BLEEvent", "CharacteristicChanged")),
    CharacteristicRead(LogEvent(12111, "BLEEvent", "CharacteristicRead")),
    CharacteristicWrite(LogEvent(12112, "BLEEvent", "CharacteristicWrite")),
    CharacteristicInvalid(LogEvent(12113, "BLEEvent", "CharacteristicInvalid")),
    DidDiscoverServices(LogEvent(12114, "BLEEvent", "DidDiscoverServices")),
    DidReadRSSI(LogEvent(12115, "BLEEvent", "DidReadRSSI")),
    Disconnected(LogEvent(12116, "BLEEvent", "Disconnected")),
    /**
     * DeviceDiscoveryServiceEvent has a constant with the same type string but code 104, so the
     * code or category tells the two apart.
     */
    DevicesOutOfRange(LogEvent(12117, "BLEEvent", "DevicesOutOfRange"))
}
