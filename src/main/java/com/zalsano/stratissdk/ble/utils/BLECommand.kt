/*
 * Holds one queued GATT operation: its target service and characteristic, data, write type and
 * optional callback.
 */
package com.zalsano.stratissdk.ble.utils

import com.zalsano.stratissdk.ble.connection.BLECallback
import java.util.UUID

class BLECommand(internal val callbackContext: BLECallback?, internal val serviceUUID: UUID, internal val characteristicUUID: UUID, internal val data:ByteArray?, internal val type:Int) {}
