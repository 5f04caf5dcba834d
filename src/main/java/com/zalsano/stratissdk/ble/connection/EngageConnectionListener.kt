/*
 * Notifies its owner when an EngageConnection is disconnected from its lock, passing an
 * EngageConnectionState as the reason.
 */
package com.zalsano.stratissdk.ble.connection

import com.zalsano.stratissdk.constants.EngageConnectionState
import com.zalsano.stratissdk.model.lock.EngageLock

internal interface EngageConnectionListener {
    fun engageConnectionDisconnectedFromLock(engageConnection: EngageConnection, lock: EngageLock, reason: EngageConnectionState)
}
