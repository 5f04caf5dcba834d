/*
 * Steps of a lock operation; the Int code is private, so other code compares the constants
 * themselves.
 */
package com.zalsano.stratissdk.constants

enum class OperationState(private val value: Int) {
    NoOperation(0),
    Authenticating(1),
    DataTransfer(4),
    UnlockCommandSent(6),
    ResetCommandSent(7),
    ReadingConfig(8),
    ReadingAudits(9)
}
