package com.zalsano.stratissdk.constants

import android.os.ParcelUuid

import java.util.UUID

/**
 * Held as a ParcelUuid so it can go to Android APIs that take one.
 */
enum class AdvertisementData(val value: ParcelUuid) {
    // 16-bit service 0x180A expanded onto the Bluetooth base UUID
    ServiceData(ParcelUuid(UUID(0x0000180A00001000, -0x7fffff7fa064cb05)))
}
