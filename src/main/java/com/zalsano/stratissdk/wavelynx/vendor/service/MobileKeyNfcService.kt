/*
 * Answers NFC reader commands with the stored mobile credential when a shared preference enables
 * it. Each handleTranseive call starts a transaction with the active payload if one is due, then
 * passes the command through WlTransaction.nfcTranseive. Completion, an error, or two bad-status
 * responses flip between the keyset and access payloads and mark the next command to start a new
 * transaction. Payload, counter and start flag live in the companion, so the alternation carries
 * over between instances.
 */
package com.zalsano.stratissdk.wavelynx.vendor.service

import android.content.Context
import com.zalsano.stratissdk.wavelynx.vendor.userdatastore.Credential
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlNfcService
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction

class MobileKeyNfcService : WlNfcService() {
    private val PREFS_NAME = "com.zalsano.stratissdk.mobilekey"
    /**
     * Defaults to false, so the service answers nothing until this key is set.
     */
    private val NFC_PREFERENCE = "nfcServiceEnabled"
    var accessCredential: WlCredential? = null
    var keysetCredential: WlCredential? = null

    enum class ActivePayload {
        KEYSET,
        ACCESS
    }

    companion object {
        /**
         * Compared against the first byte of an OK response.
         */
        private const val BAD_SW1: Byte = 0x6F
        private var badSw1Counter = 0
        /**
         * The first transaction uses the keyset payload.
         */
        private var activePayload: ActivePayload = ActivePayload.KEYSET
        private var fStartTransaction: Boolean = true
    }

    override fun deactivated(reason: Int) {
        super.deactivated(reason)
        // The next command starts a fresh transaction, and the payload choice is kept.
        fStartTransaction = true
    }

    override fun handleTranseive(command: ByteArray?): ByteArray {
        val preference = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isNfcServiceEnabled = preference.getBoolean(NFC_PREFERENCE, false)

        if (!isNfcServiceEnabled) {
            // When disabled, every command gets an empty response and no state changes.
            return ByteArray(0)
        }
        if(fStartTransaction) {
            loadCredential()
            // With no stored credential, an error response is returned and no transaction starts,
            // so the next command tries again.
            if(keysetCredential == null || accessCredential == null) return GENERIC_ERROR_RSP
            val credential = when(activePayload) {
                ActivePayload.KEYSET -> keysetCredential!!
                ActivePayload.ACCESS -> accessCredential!!
            }
            WlTransaction.start(useNfc = true, credential = credential, fClear = true, fReset = false)
            fStartTransaction = false
        }

        val (lastStatus, pkt) = WlTransaction.nfcTranseive(command ?: ByteArray(0))

        return when(lastStatus) {
            WlStatus.OK -> {
                // The bad packet is still returned; other responses leave the counter alone, so
                // the first bad one counts 1 and the second, not necessarily consecutive, reaches
                // 2 and triggers a switch and restart.
                if(isBadSw1(pkt) && ++badSw1Counter >= 2){
                    switchPayload()
                    fStartTransaction = true
                    badSw1Counter = 0
                }
                pkt
            }
            WlStatus.COMPLETE -> {
                // After keyset completes, the next tap uses access, and the reverse.
                switchPayload()
                fStartTransaction = true
                GENERIC_SUCCESS_RSP
            }
            else -> {
                switchPayload()
                fStartTransaction = true
                GENERIC_ERROR_RSP
            }
        }
    }

    private fun isBadSw1(rsp: ByteArray): Boolean {
        // Only the first byte of the slice is checked.
        val sliced = rsp.take(2)
        return sliced[0] == BAD_SW1
    }

    private fun switchPayload() {
        activePayload = when(activePayload){
            ActivePayload.ACCESS -> ActivePayload.KEYSET
            ActivePayload.KEYSET -> ActivePayload.ACCESS
        }
    }

    private fun loadCredential(){
        Credential.loadup(this)
        // With no stored credential both are cleared, so handleTranseive returns the error
        // response.
        if(!Credential.exists()) { accessCredential = null; keysetCredential = null; return }
        accessCredential = WlCredential(Credential.accessCp, Credential.accessKmd, Credential.deviceId)
        keysetCredential = WlCredential(Credential.keysetCp, Credential.keysetKmd, Credential.deviceId)
    }
}
