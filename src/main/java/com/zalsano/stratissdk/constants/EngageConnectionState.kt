/*
 * Outcome codes for a lock connection attempt, each paired with an uppercase string label; only
 * ActivatedSuccess marks success.
 */
package com.zalsano.stratissdk.constants

enum class EngageConnectionState(internal val value: String) {
    AuthTokenNotSet("AUTH_TOKEN_NOT_SET"),
    CannotEncryptCommand("CANNOT_ENCRYPT_COMMAND"),
    ResyncFailed("RESYNC_FAILED"),
    AckUnauthorized("UNAUTHORIZED"),
    WrongCrc("WRONG_CRC"),
    Unknown("UNKNOWN"),
    ActivatedSuccess("ACTIVATED"),
    ActivateFailed("ACTIVATE_LOCK_FAILED");
}
