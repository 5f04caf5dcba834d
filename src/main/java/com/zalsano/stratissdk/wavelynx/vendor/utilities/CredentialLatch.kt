package com.zalsano.stratissdk.wavelynx.vendor.utilities

import com.galvavel.leafble.WlBluetoothController

/// This object tracks various permission and authentication flags
/// for Bluetooth. When all flags are true, Bluetooth finding is started.
/// Clearing any one of the flags stops it.
object CredentialLatch {
    var bleIsOn = false
    var permissionActive = false
    var serviceActive = false
    var credentialLoaded = false
    var credentialProvisioned = false
    /**
     * Every call re-checks all five flags, so start or stop may be sent again while already in
     * that state.
     */
    fun set(type: CredentialLatchType, set: Boolean) {
        when (type) {
            CredentialLatchType.BLE -> bleIsOn = set
            CredentialLatchType.PERMISSION -> permissionActive = set
            CredentialLatchType.SERVICE -> serviceActive = set
            CredentialLatchType.CREDENTIAL_LOADED -> credentialLoaded = set
            CredentialLatchType.CREDENTIAL_PROVISIONED -> credentialProvisioned =
                set
        }
        // Flags start false, so finding starts only after each type has been set true at least
        // once.
        if (bleIsOn && permissionActive && serviceActive && credentialLoaded && credentialProvisioned) {
            WlBluetoothController.startFinding()
        } else {
            WlBluetoothController.stopFinding()
        }
    }
}
