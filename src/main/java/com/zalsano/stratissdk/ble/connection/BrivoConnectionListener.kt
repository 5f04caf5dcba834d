/*
 * Receives the outcome of a BrivoConnection: either the lock was activated, or the connection was
 * dropped with the BrivoBLEError that caused it.
 */
package com.zalsano.stratissdk.ble.connection

import com.zalsano.stratissdk.error.BrivoBLEError
import com.zalsano.stratissdk.model.lock.BrivoBLELock

internal interface BrivoConnectionListener {
    fun brivoConnectionDisconnectedFromLock(brivoConnection: BrivoConnection, lock: BrivoBLELock, error: BrivoBLEError)
    fun brivoConnectionActivatedLock(brivoConnection: BrivoConnection, lock: BrivoBLELock)
}
