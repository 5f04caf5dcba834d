/*
 * Names the two BLE service UUIDs; uuidValue parses the stored string into a UUID on every access.
 */
package com.zalsano.stratissdk.constants

import java.util.UUID

enum class BLEServiceID(private val value: String) {
    EngageServiceID("52052C11-E701-4782-99F5-8CE88DBB1500"),
    BrivoServiceID("3420D81A-AF2C-11E5-BF7F-FEFF819CDC9F");

    val uuidValue: UUID
        get() = UUID.fromString(value)
}
