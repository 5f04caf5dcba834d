/*
 * Enumerates DormaKaba activation events as LogEvent templates with category
 * "DormaKabaDeviceActivationEvent" and a null lock. Codes rise by one in declaration order from
 * 17400 to 17417, so each constant's ordinal plus 17400 equals its code; inserting a constant
 * mid-list would break that match.
 */
package com.zalsano.stratissdk.logger.logEvents

enum class DormaKabaDeviceActivationEvent(internal val value: LogEvent) {
    /**
     * Failure and success events share one code range rather than separate blocks; this first
     * entry opens the range at 17400.
     */
    LegicManagerRegistrationFailure(LogEvent(17400, "DormaKabaDeviceActivationEvent", "LegicManagerRegistrationFailure")),
    FileActivation(LogEvent(17401, "DormaKabaDeviceActivationEvent", "FileActivation")),
    SetRoomNumberFailure(LogEvent(17402, "DormaKabaDeviceActivationEvent", "SetRoomNumberFailure")),
    FileActivationFailure(LogEvent(17403, "DormaKabaDeviceActivationEvent", "FileActivationFailure")),
    FileDeactivation(LogEvent(17404, "DormaKabaDeviceActivationEvent", "FileDeactivation")),
    FileDeactivationFailure(LogEvent(17405, "DormaKabaDeviceActivationEvent", "FileDeactivationFailure")),
    ReaderLcMessagePollingEvent(LogEvent(17406, "DormaKabaDeviceActivationEvent", "ReaderLcMessagePollingEvent")),
    ReaderConnectEvent(LogEvent(17407, "DormaKabaDeviceActivationEvent", "ReaderConnectEvent")),
    ActivationFailure(LogEvent(17408, "DormaKabaDeviceActivationEvent", "ActivationFailure")),
    ActivationSuccess(LogEvent(17409, "DormaKabaDeviceActivationEvent", "ActivationSuccess")),
    ReaderWriteFileEvent(LogEvent(17410, "DormaKabaDeviceActivationEvent", "ReaderWriteFileEvent")),
    BackendRequestAddFileDoneEvent(LogEvent(17411, "DormaKabaDeviceActivationEvent", "BackendRequestAddFileDoneEvent")),
    BackendRequestRemoveFileDoneEvent(LogEvent(17412, "DormaKabaDeviceActivationEvent", "BackendRequestRemoveFileDoneEvent")),
    /**
     * DormaKabaDeviceDiscoveryEvent has a constant with the same type string under code 17702, so
     * code or category is what separates the two in a log record.
     */
    BackendFileChangedEvent(LogEvent(17413, "DormaKabaDeviceActivationEvent", "BackendFileChangedEvent")),
    ReaderReadFileEvent(LogEvent(17414, "DormaKabaDeviceActivationEvent", "ReaderReadFileEvent")),
    ReaderReadSubFileEvent(LogEvent(17415, "DormaKabaDeviceActivationEvent", "ReaderReadSubFileEvent")),
    ReaderWriteSubFileEvent(LogEvent(17416, "DormaKabaDeviceActivationEvent", "ReaderWriteSubFileEvent")),
    ReaderAddedLcMessageEvent(LogEvent(17417, "DormaKabaDeviceActivationEvent", "ReaderAddedLcMessageEvent"))
}
