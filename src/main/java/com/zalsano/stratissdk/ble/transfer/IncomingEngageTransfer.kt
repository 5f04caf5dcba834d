/*
 * Reassembles a payload that arrives over the Engage BLE service and answers each piece with an
 * ACK or NAK write. A length packet allocates a buffer of the announced size. Data writes fill
 * that buffer at a running position. The CRC write checks the byte count, the CRC and, during an
 * authentication challenge, a FAIL reply, then queues the answer through BLEPeripheralManager.
 * Failures go straight to finishedCallback with an error state, while success is reported
 * separately by finishChunk, which hands over the first buffered chunk.
 */
package com.zalsano.stratissdk.ble.transfer

import android.bluetooth.BluetoothGattCharacteristic
import com.zalsano.stratissdk.ble.connection.SendTxAckNakCb
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.constants.AckNakValue
import com.zalsano.stratissdk.constants.AuthenticationState
import com.zalsano.stratissdk.constants.BLEServiceID
import com.zalsano.stratissdk.constants.EngageWriteCharacteristic
import com.zalsano.stratissdk.error.EngageErrorState
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageTransferEvent

class IncomingEngageTransfer {

    private var blePeripheralManager: BLEPeripheralManager

    /**
     * Write offset into currentChunkData; it counts every received byte, including any that fall
     * past the end of the buffer.
     */
    private var currentChunkPosition:Int = 0;

    private var currentChunkData: ByteArray

    /**
     * Buffers created by length packets, in arrival order; finishChunk delivers only the first
     * one.
     */
    private var chunks: ArrayList<ByteArray>

    private var finishedCallback: ((ByteArray?, EngageErrorState) -> Unit)

    /**
     * Sum of all lengths announced by length packets.
     */
    private var length: Int

    private var sequenceByteIndicator: Byte = 0

    private var authState: AuthenticationState?

    var payloadType: Byte? = null

    /**
     * Starts with an empty buffer, so a CRC arriving before any length packet passes the
     * byte-count check only if no data was received.
     */
    constructor(blePeripheralManager: BLEPeripheralManager, finishedCallback: (ByteArray?, EngageErrorState) -> Unit, authState: AuthenticationState?) {
        this.blePeripheralManager = blePeripheralManager
        this.currentChunkData = ByteArray(0)
        this.chunks = ArrayList()
        this.length = 0
        this.finishedCallback = finishedCallback
        this.authState = authState
    }

    /**
     * Copies at most the bytes still free in the buffer but advances the position by the full
     * input size, so overflow is caught later by the byte-count check. For a 10-byte chunk at
     * position 8, a 5-byte write copies 2 bytes and moves the position to 13, and receiveTxCrc
     * then NAKs with NakNotEnoughBytes.
     */
    fun processTxData(b: ByteArray) {
        val remaining = currentChunkData.count() - currentChunkPosition
        if (remaining > 0) {
            b.copyInto(destination = currentChunkData, destinationOffset = currentChunkPosition, startIndex = 0, endIndex = minOf(b.count(), remaining))
        }
        currentChunkPosition += b.count()
    }

    fun receiveTxCrc(crcData: ByteArray) {
        // Validate TX Data
        if (currentChunkPosition != currentChunkData.count()) {
            // Both too few and too many bytes end up here, since only an exact match of position
            // and buffer size passes.
            sendTxAckNak(
                ackValue = AckNakValue.NakNotEnoughBytes.value,
            )

            val error = EngageErrorState.DataTransferFailed
            Logger.error(EngageTransferEvent.Failed.value, this, Exception("receiveTxCrc error: ${error.value}"))
            finishedCallback(null, error)
            return
        }

        val isValidCrc = CRCCalculator().validateCRC(
            data_bytes = currentChunkData,
            crc_bytes = crcData
        )

        if (!isValidCrc) {
            sendTxAckNak(
                ackValue = AckNakValue.NakWrongCrc.value
            )

            val error = EngageErrorState.CrcError
            Logger.error(EngageTransferEvent.Failed.value, this, Exception("receiveTxCrc error: ${error.value}"))
            finishedCallback(null, error)
            return
        }

        // Check for auth errors
        if (authState == AuthenticationState.ChallengeReceived) {
            // The reply is read as ASCII and only its first four characters are compared; on FAIL
            // no ACK or NAK is queued.
            val decodedASCII = String(bytes = currentChunkData, charset = Charsets.US_ASCII)
            val replyPrefix = decodedASCII.take(4)

            if (replyPrefix == "FAIL") {
                val error = EngageErrorState.AuthenticationFailed
                Logger.error(EngageTransferEvent.Failed.value, this, Exception("receiveTxCrc error: ${error.value}"))
                finishedCallback(null, error)
                return
            }
        }

        // Reached only when the byte count, the CRC and any authentication check pass; the
        // transfer is not reported as finished here.
        sendTxAckNak(
            ackValue = AckNakValue.AckOk.value
        )
    }

    fun processLengthPacket(b: ByteArray) {
        // A length packet needs at least four bytes: two length bytes, the sequence indicator and
        // the payload type.
        if (b.count() < 4) {
            val error = EngageErrorState.DataTransferFailed
            Logger.error(EngageTransferEvent.Failed.value, this, Exception("processLengthPacket error: ${error.value}"))
            finishedCallback(null, error)
            return
        }
        val newLength = getChunkLength(b)
        sequenceByteIndicator = b[2]
        payloadType = b[3]

        // A zero length allocates nothing and leaves the previous buffer as the current one.
        if (newLength > 0) {
            currentChunkData = ByteArray(newLength)
            chunks.add(currentChunkData)
        }
        length += newLength
    }

    internal fun finishChunk() {
        // Falls back to an empty array when no length packet announced a non-zero size.
        finishedCallback(chunks.firstOrNull() ?: ByteArray(0), EngageErrorState.NoError)
    }

    /**
     * Queues a default, acknowledged write of the ACK/NAK code to the TxACKNAK characteristic.
     */
    private fun sendTxAckNak(ackValue: ByteArray) {
        Logger.info(EngageTransferEvent.SendTxAckNak.value, this)
        val cb = SendTxAckNakCb(this)

        blePeripheralManager.queueCommand(BLECommand(
            callbackContext = cb,
            characteristicUUID = EngageWriteCharacteristic.TxACKNAK.uuidValue,
            data = ackValue,
            serviceUUID = BLEServiceID.EngageServiceID.uuidValue,
            type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ))
    }

    /**
     * Reads a little-endian unsigned 16-bit length from the first two bytes, range 0 to 65535;
     * bytes 0x34, 0x12 give 52 + 4608 = 4660.
     */
    private fun getChunkLength(data: ByteArray) : Int {
        val leastSignificantByte = data[0].toInt() and 0xFF
        val mostSignificantByte = data[1].toInt() and 0xFF

        return leastSignificantByte + (mostSignificantByte shl 8)
    }
}
