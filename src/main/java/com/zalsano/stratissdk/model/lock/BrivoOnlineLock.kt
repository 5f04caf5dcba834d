/*
 * Extends StratisLock directly rather than BLELock, so it has no rssi, advertisement data or
 * Bluetooth device; metadata must be non-null.
 */
package com.zalsano.stratissdk.model.lock

import com.zalsano.stratissdk.constants.UnlockTechnology

class BrivoOnlineLock(
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean = false,
    metaData: StratisLockMetadata,
    unlockTechnology: UnlockTechnology
) : StratisLock(
        model,
        identifier,
        name,
        isActionable,
        metaData,
        unlockTechnology
    )
