package com.zalsano.stratissdk.model.lock

import android.bluetooth.BluetoothDevice
import com.zalsano.stratissdk.constants.UnlockTechnology

/**
 * A [StratisLock] that communicates with a mobile device via BluetoothLowEnergy advertisement packets.
 * This is a brokered lock connection - a bluetooth connection is never actually opened between the SDK and the lock itself.
 * All communication is conducted via encrypted advertisement packets.
 *
 * @property[rssi] The raw Rssi of the lock. Will only be present if the lock is in range.
 */
open class BLELock(
    rssi: Number? = null,
    model: String,
    identifier: String,
    name: String,
    isActionable: Boolean = false,
    metaData: StratisLockMetadata?,
    unlockTechnology: UnlockTechnology
) : StratisLock(
        model,
        identifier,
        name,
        isActionable,
        metaData,
        unlockTechnology
    ) {

    /**
     * This is mutable, so it can change after construction. Null means there is no reading, which
     * the class doc ties to the lock being out of range.
     */
    var rssi = rssi

    /* Internal BLE properties */

    internal var advertisementData: StratisLockAdvertisementData? = null
    /**
     * Both of these start null, because nothing in the constructor sets them.
     */
    internal var bluetoothDevice: BluetoothDevice? = null
}
