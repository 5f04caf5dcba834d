/*
 * Kinds of event a MobileKeyServiceEventDelegate carries: key lifecycle, service state, progress,
 * errors and nearby readers.
 */
package com.zalsano.stratissdk.wavelynx.vendor.utilities

enum class MobileKeyServiceEventType {
    MobileKeyServiceGenerated,
    MobileKeyServiceRetrieved,
    MobileKeyServiceProvisioned,
    MobileKeyServiceError,
    MobileKeyServiceRunning,
    MobileKeyServiceStopped,
    MobileKeyServiceInprogress,
    MobileKeyServiceComplete,
    MobileKeyServiceNearbyReaders
}
