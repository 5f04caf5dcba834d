package com.galvavel.leafble

/*
 * Credential exchange between the phone and a reader.
 *
 * The phone hands over one WlCredential at a time (the access payload or the keyset payload):
 *   HEADER (= metadata)  flags(1) | length of PAYLOAD(2, big-endian)
 *                        flags bit 0: clear, the reader drops what it kept from earlier payloads
 *                        flags bit 1: reset, the reader starts its credential session over
 *   PAYLOAD              len(2) | deviceId | len(2) | kmd | len(2) | cp   (lengths big-endian)
 *
 * BLE: the phone writes without response to WlReader.DATA_TRANSFER_CHARAC and the reader answers
 * every write with one notification on it; the phone writes its next packet only on that answer.
 *   phone -> reader                             reader -> phone (first byte)
 *     01 | HEADER            START                00 ACK     answer to START, to every DATA but the
 *     02 | seq(1) | <=18 B   DATA, seq from 0,                last, and to END
 *                            PAYLOAD in order     01 ACCEPT  answer to the last DATA
 *     03                     END, after ACCEPT    02 REFUSE  answer to any packet: payload refused
 *   A START after an earlier exchange on the same link begins the next payload. getNextPacket gives
 *   OK with START and DATA, AUTHENTICATED with END, and COMPLETE once END is acknowledged;
 *   handlePacket gives FAILED on REFUSE or on any other answer (MobileKeyBleService then sends the
 *   keyset payload when the access payload was refused).
 *
 * NFC: the reader sends command APDUs to the AID WlNfc.AID and the phone answers:
 *   SELECT   00 A4 04 00 05 F2 22 22 22 22 [00]  -> HEADER | 90 00 (also starts the exchange over)
 *   READ     80 B0 P1 P2 [Le]                    -> PAYLOAD from offset P1P2, up to Le bytes
 *                                                   (Le 00 or absent: 256) | 90 00
 *   VERDICT  80 D0 01 00   accept                -> COMPLETE (MobileKeyNfcService answers 90 00)
 *            80 D0 02 00   refuse                -> 6F 00, and the exchange starts over from SELECT
 *   Any other command, a READ or VERDICT before SELECT, or an offset past PAYLOAD fail the
 *   transaction (MobileKeyNfcService answers 69 85 and takes the other payload next time). The
 *   service takes the other payload after its second 6F 00 answer, so a reader that refuses a
 *   payload selects it again and refuses it a second time.
 */
object WlTransaction {

    private const val BLE_START: Byte = 0x01
    private const val BLE_DATA: Byte = 0x02
    private const val BLE_END: Byte = 0x03
    private const val BLE_CHUNK = 18

    private const val ACK: Byte = 0x00
    private const val ACCEPT: Byte = 0x01
    private const val REFUSE: Byte = 0x02

    private const val FLAG_CLEAR = 0x01
    private const val FLAG_RESET = 0x02

    private const val INS_SELECT: Byte = 0xA4.toByte()
    private const val INS_READ: Byte = 0xB0.toByte()
    private const val INS_VERDICT: Byte = 0xD0.toByte()
    private val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
    private val SW_REFUSED = byteArrayOf(0x6F, 0x00)

    /** What getNextPacket sends next (BLE). */
    private enum class Step { START, DATA, END, DONE, FAILED }

    /** What was sent last and waits for the reader's answer (BLE). */
    private enum class Sent { NONE, START, DATA, LAST_DATA, END }

    /** The HEADER of the current transaction. */
    var metadata: ByteArray = ByteArray(0)
        private set
    private var payload: ByteArray = ByteArray(0)
    private var useNfc = false

    private var step = Step.FAILED
    private var sent = Sent.NONE
    private var offset = 0
    private var seq = 0

    private var selected = false

    /**
     * Begins handing over a credential, dropping any transaction in progress.
     *
     * @param useNfc true for the APDU exchange (nfcTranseive), false for BLE packets
     * @param fClear asks the reader to drop what it kept from earlier payloads
     * @param fReset asks the reader to start its credential session over
     */
    fun start(useNfc: Boolean, credential: WlCredential, fClear: Boolean, fReset: Boolean) {
        this.useNfc = useNfc
        payload = field(credential.deviceId) + field(credential.kmd) + field(credential.cp)
        var flags = 0
        if (fClear) flags = flags or FLAG_CLEAR
        if (fReset) flags = flags or FLAG_RESET
        metadata = byteArrayOf(flags.toByte()) + length(payload.size)
        step = Step.START
        sent = Sent.NONE
        offset = 0
        seq = 0
        selected = false
    }

    /**
     * The packet to write next (BLE).
     */
    fun getNextPacket(): Pair<WlStatus, ByteArray> {
        if (useNfc) return Pair(WlStatus.FAILED, ByteArray(0))
        return when (step) {
            Step.START -> {
                step = Step.DATA
                sent = Sent.START
                Pair(WlStatus.OK, byteArrayOf(BLE_START) + metadata)
            }
            Step.DATA -> {
                val end = minOf(offset + BLE_CHUNK, payload.size)
                val packet = byteArrayOf(BLE_DATA, seq.toByte()) + payload.copyOfRange(offset, end)
                offset = end
                seq = (seq + 1) and 0xFF
                sent = if (offset == payload.size) Sent.LAST_DATA else Sent.DATA
                Pair(WlStatus.OK, packet)
            }
            Step.END -> {
                step = Step.DONE
                sent = Sent.END
                Pair(WlStatus.AUTHENTICATED, byteArrayOf(BLE_END))
            }
            Step.DONE -> Pair(WlStatus.COMPLETE, ByteArray(0))
            Step.FAILED -> Pair(WlStatus.FAILED, ByteArray(0))
        }
    }

    /**
     * Takes the reader's answer to the last packet written (BLE).
     */
    fun handlePacket(packet: ByteArray): WlStatus {
        val answered = sent
        sent = Sent.NONE
        if (useNfc || packet.isEmpty() || answered == Sent.NONE || packet[0] == REFUSE) {
            return fail()
        }
        return when (answered) {
            Sent.START, Sent.DATA -> if (packet[0] == ACK) WlStatus.OK else fail()
            Sent.LAST_DATA -> if (packet[0] == ACCEPT) {
                step = Step.END
                WlStatus.AUTHENTICATED
            } else fail()
            Sent.END -> if (packet[0] == ACK) WlStatus.COMPLETE else fail()
            Sent.NONE -> fail()
        }
    }

    /**
     * Answers one command APDU from the reader (NFC).
     *
     * @return OK with the response APDU, COMPLETE when the reader accepted the credential, or
     * FAILED with an empty response
     */
    fun nfcTranseive(cmd: ByteArray): Pair<WlStatus, ByteArray> {
        if (!useNfc || step == Step.FAILED || cmd.size < 4) return nfcFail()
        return when (cmd[1]) {
            INS_SELECT -> {
                selected = true
                Pair(WlStatus.OK, metadata + SW_OK)
            }
            INS_READ -> {
                val start = ((cmd[2].toInt() and 0xFF) shl 8) or (cmd[3].toInt() and 0xFF)
                if (!selected || start > payload.size) return nfcFail()
                val le = if (cmd.size > 4 && cmd[4] != 0.toByte()) cmd[4].toInt() and 0xFF else 256
                val end = minOf(start + le, payload.size)
                Pair(WlStatus.OK, payload.copyOfRange(start, end) + SW_OK)
            }
            INS_VERDICT -> {
                if (!selected) return nfcFail()
                when (cmd[2]) {
                    ACCEPT -> {
                        step = Step.DONE
                        Pair(WlStatus.COMPLETE, SW_OK)
                    }
                    REFUSE -> {
                        selected = false
                        Pair(WlStatus.OK, SW_REFUSED)
                    }
                    else -> nfcFail()
                }
            }
            else -> nfcFail()
        }
    }

    private fun fail(): WlStatus {
        step = Step.FAILED
        return WlStatus.FAILED
    }

    private fun nfcFail(): Pair<WlStatus, ByteArray> {
        step = Step.FAILED
        return Pair(WlStatus.FAILED, ByteArray(0))
    }

    private fun length(size: Int): ByteArray = byteArrayOf((size shr 8).toByte(), size.toByte())

    private fun field(bytes: ByteArray): ByteArray = length(bytes.size) + bytes
}
