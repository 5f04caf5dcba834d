/*
 * Tracks how far challenge-based authentication has progressed, each stage stored as a Long code.
 */
package com.zalsano.stratissdk.constants

enum class AuthenticationState(internal val value: Long) {
    Unauthenticated(0),
    ChallengeReceived(1),
    Authenticated(3);
}
