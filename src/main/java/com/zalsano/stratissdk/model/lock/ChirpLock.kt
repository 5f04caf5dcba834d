/*
 * A BLELock that always passes null metadata to its parent and keeps its own details in meta and
 * schedules.
 */
package com.zalsano.stratissdk.model.lock

import com.zalsano.stratissdk.constants.UnlockTechnology

class ChirpLock(
    rssi: Number? = null,
    model: String,
    identifier: String,
    name: String,
    isAvailable: Boolean = false,
    unlockTechnology: UnlockTechnology
) : BLELock(
        rssi,
        model,
        identifier,
        name,
        isAvailable,
        null,
        unlockTechnology
    ) {
    /**
     * This always starts false; the isAvailable argument only sets the parent's isActionable.
     */
    var isAvailable: Boolean = false

    internal var unlockEndpoint: String? = null

    var meta: ChirpMeta? = null
    var schedules: Collection<ChirpSchedule>? = mutableListOf()
}
