package com.zalsano.stratissdk.model.lock

import com.zalsano.stratissdk.constants.UnlockTechnology

/**
 * The StratisSalto class that represents a salto lock that can be discovered and activated
 *
 * @property isActionable Always reports the lock as actionable
 * @property rssi The the strength the beacon signal in integer
 * @property model The model type of the lock ssl2101, ssl2102, rml2102e, ssw2102, sse2102, etc.
 * @property identifier The unique identifier associated with the lock can be used to connect to the device.
 * @property name The name of the lock pulled from the advertisement packet
 * @property metaData The metadata that will be associated with this StratisLock used for activations, identification, etc.
 * @property unlockTechnology The unlocking technology the locks employs to unlock.
 */
class SaltoBLELock(
    rssi: Number? = null,
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean,
    metaData: StratisLockMetadata,
    unlockTechnology: UnlockTechnology,
    internal val saltoBinaryKeyData: String,
    internal val saltoInstallationID: String
) : BLELock(rssi, model, identifier, name, isActionable, metaData, unlockTechnology) {

    // The stored value is kept, but the getter always reports the lock as actionable
    override var isActionable: Boolean = false
        get() = true
}
