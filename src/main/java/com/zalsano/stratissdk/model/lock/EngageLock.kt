/*
 * A BLELock that holds an optional authToken and works out sequence-number support from its
 * advertisement data.
 */
package com.zalsano.stratissdk.model.lock

import com.zalsano.stratissdk.ble.decoding.AdvertisedSecurityVersion
import com.zalsano.stratissdk.constants.UnlockTechnology

class EngageLock(
    rssi: Number? = null,
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean = false,
    metaData: StratisLockMetadata,
    unlockTechnology: UnlockTechnology
) : BLELock(
        rssi,
        model,
        identifier,
        name,
        isActionable,
        metaData,
        unlockTechnology
    ) {
    internal var authToken: EngageAuthToken? = null

    /**
     * This returns false when advertisementData is null; otherwise it returns true when the
     * advertised securityVersion is at least SequenceBytesSupported.value, so equality counts.
     */
    internal fun usesSequenceNum(): Boolean = advertisementData?.let { it.securityVersion >= AdvertisedSecurityVersion.SequenceBytesSupported.value }
        ?: false
}
