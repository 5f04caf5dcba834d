package com.galvavel.leafble

/**
 * Result of a library call or of a step of the credential exchange (see WlTransaction).
 */
enum class WlStatus {
    /** The call succeeded, or the exchange goes on with the packet given. */
    OK,
    /** The reader accepted the credential; the packet given closes the exchange. */
    AUTHENTICATED,
    /** The exchange is over and the reader has the credential. */
    COMPLETE,
    /** The call could not be made, or the reader refused or broke the exchange. */
    FAILED
}
