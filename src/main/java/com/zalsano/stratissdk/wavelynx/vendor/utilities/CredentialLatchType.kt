/*
 * Names the five flags that CredentialLatch.set switches on or off.
 */
package com.zalsano.stratissdk.wavelynx.vendor.utilities

enum class CredentialLatchType {
    BLE,
    PERMISSION,
    SERVICE,
    CREDENTIAL_LOADED,
    CREDENTIAL_PROVISIONED
}
