package com.zalsano.stratissdk.model.lock

import android.os.Parcelable
import com.zalsano.stratissdk.model.UnlockCommand
import kotlinx.android.parcel.Parcelize

/**
 * The StratisLockMetadata class that represents meta data for a `StratisLock`
 *
 * @property expirationDate String representing the expiration of the metadata
 * @property residentLock Flag indicating a resident lock
 * @property serialNumber String Serial Number for the lock
 * @property unitId Optional integer represeting the ID of the lock object
 * @property unlockCommand A specialized command for unlocking certain locks if necessary
 * @property unitName String Human readable name of the Unit
 * @property bluetoothReaderID String Id for BLE devices
 * @property accessPointID String Identifier of the access point
 */
@Parcelize
class StratisLockMetadata(
    val expirationDate: String?,
    val residentLock: Boolean,
    val serialNumber: String?,
    val unitId: Int?,
    val unitName: String,
    var unlockCommand: UnlockCommand?,
    val bluetoothReaderID: String?,
    val accessPointID: String?
) : Parcelable
