/*
 * UUIDs written to: length, data and CRC of a message plus the ACK/NAK channel, sharing the
 * EngageServiceID prefix with suffixes 1501 to 1503 and 1508.
 */
package com.zalsano.stratissdk.constants

import java.util.UUID

enum class EngageWriteCharacteristic(internal val value: String) {
    RxLength("52052C11-E701-4782-99F5-8CE88DBB1501"),
    RxData("52052C11-E701-4782-99F5-8CE88DBB1502"),
    RxCRC("52052C11-E701-4782-99F5-8CE88DBB1503"),
    TxACKNAK("52052C11-E701-4782-99F5-8CE88DBB1508");

    val uuidValue: UUID
        get() = UUID.fromString(value)
}
