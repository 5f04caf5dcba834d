/*
 * The single data-transfer write characteristic; uuidValue parses its lowercase string into a UUID
 * on each read.
 */
package com.zalsano.stratissdk.constants

import java.util.UUID

enum class BrivoWriteCharacteristic(internal val value: String) {
    DataTransferCharacteristicUUID("ee8732b3-2d52-409b-9084-70ad31f6c790");

    val uuidValue: UUID
        get() = UUID.fromString(value)
}
