/*
 * A BLELock that also holds an internal credential and user ID; unlike BLELock, it requires
 * non-null metadata and an explicit isActionable.
 */
package com.zalsano.stratissdk.model.lock

import com.zalsano.stratissdk.constants.UnlockTechnology

class BrivoBLELock(
    rssi: Number? = null,
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean,
    metaData: StratisLockMetadata,
    unlockTechnology: UnlockTechnology,
    internal val credential: String,
    internal val brivoUserID: String,
) : BLELock(
        rssi,
        model,
        identifier,
        name,
        isActionable,
        metaData,
        unlockTechnology
    )
