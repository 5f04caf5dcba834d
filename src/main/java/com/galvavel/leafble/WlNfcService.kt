package com.galvavel.leafble

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Host card emulation service for the credential AID (WlNfc.AID). Every command APDU from the
 * reader is handed to handleTranseive, whose answer is sent back as the response APDU.
 */
abstract class WlNfcService : HostApduService() {

    companion object {
        /** SW 90 00: the command succeeded. */
        val GENERIC_SUCCESS_RSP = byteArrayOf(0x90.toByte(), 0x00)
        /** SW 69 85: conditions of use not satisfied (no credential, or the exchange failed). */
        val GENERIC_ERROR_RSP = byteArrayOf(0x69, 0x85.toByte())
    }

    /**
     * @param command The command APDU received from the reader
     * @return The response APDU, status word included
     */
    abstract fun handleTranseive(command: ByteArray?): ByteArray

    /**
     * The reader went away or selected another AID (reason is HostApduService.DEACTIVATION_*).
     */
    open fun deactivated(reason: Int) {
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        return handleTranseive(commandApdu)
    }

    override fun onDeactivated(reason: Int) {
        deactivated(reason)
    }
}
