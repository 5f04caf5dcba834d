/*
 * UUIDs of the four characteristics the lock notifies on; they share the EngageServiceID prefix
 * with suffixes 1504 to 1507, and uuidValue parses on each read.
 */
package com.zalsano.stratissdk.constants

import java.util.UUID

enum class EngageNotifyCharacteristic(internal val value: String) {
    RxACKNACK("52052C11-E701-4782-99F5-8CE88DBB1504"),
    TxLength("52052C11-E701-4782-99F5-8CE88DBB1505"),
    TxData("52052C11-E701-4782-99F5-8CE88DBB1506"),
    TxCRC("52052C11-E701-4782-99F5-8CE88DBB1507");

    val uuidValue: UUID
        get() = UUID.fromString(value)
}
