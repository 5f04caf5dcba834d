/*
 * A StratisLock that becomes actionable only once a neonFile is attached.
 */
package com.zalsano.stratissdk.model.lock

import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.zalsano.stratissdk.constants.UnlockTechnology

class DormaKabaLock(
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean,
    metaData: StratisLockMetadata,
    unlockTechnology: UnlockTechnology
) : StratisLock(model, identifier, name, isActionable, metaData, unlockTechnology) {

    /**
     * The constructor's isActionable argument is ignored here, and the getter returns true only
     * while neonFile is non-null.
     */
    override var isActionable = false
        get() = neonFile != null

    internal var neonFile: LegicNeonFile? = null

}
