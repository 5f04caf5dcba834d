package com.zalsano.stratissdk.constants

import android.os.ParcelUuid

/**
 * Held as a ParcelUuid so it can go to Android APIs that take one.
 */
enum class AdvertisementData(val value: ParcelUuid) {
    // 16-bit service 0x180A expanded onto the Bluetooth base UUID
    ServiceData(ParcelUuid.fromString("0000180A-0000-1000-8000-00805F9B34FB"))
}
