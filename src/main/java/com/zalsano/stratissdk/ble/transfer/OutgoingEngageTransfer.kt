/*
 * Sends one payload over the Engage BLE service as a fixed sequence of queued GATT writes: a
 * length packet, the payload split into 20-byte data packets, then a CRC over the whole payload.
 * run builds all packets first and then queues the three kinds of write on BLEPeripheralManager in
 * that order. When sequence numbers are on, each data packet spends its first byte on a packet
 * index and carries 19 payload bytes instead of 20.
 */
package com.zalsano.stratissdk.ble.transfer

import android.bluetooth.BluetoothGattCharacteristic
import com.zalsano.stratissdk.ble.connection.CrcCallback
import com.zalsano.stratissdk.ble.connection.EngageConnection
import com.zalsano.stratissdk.ble.connection.LengthWriteCallback
import com.zalsano.stratissdk.ble.connection.WriteCallback
import com.zalsano.stratissdk.ble.manager.BLEPeripheralManager
import com.zalsano.stratissdk.ble.utils.BLECommand
import com.zalsano.stratissdk.constants.BLEServiceID
import com.zalsano.stratissdk.constants.EngageWriteCharacteristic
import com.zalsano.stratissdk.constants.PayloadType
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageTransferEvent

internal class OutgoingEngageTransfer(
    private val connection: EngageConnection,
    private var blePeripheralManager: BLEPeripheralManager,
    private var usesSequenceNum: Boolean,
    private val chunks: ByteArray,
    private val payloadType: PayloadType
) {

    /**
     * Every length and data packet is exactly this many bytes, and shorter content is zero-padded.
     */
    private val maxPacketLength = 20

    /**
     * Packetizing only builds arrays, so if sendLengthPacket throws for an oversized payload,
     * nothing has been queued yet. An empty payload queues a zero-length packet and a CRC with no
     * data packets.
     */
    internal fun run() {
        val packets = packetizeChunks()
        sendLengthPacket()

        for (packet in packets) {
            sendPacket(packet)
        }
        sendCrc()
    }

    private fun sendLengthPacket() {
        val sizeOfTransfer = chunks.count()

        // The length field is two bytes wide, so sizes above 65535 are rejected.
        if (sizeOfTransfer > 65535) {
            throw Exception("OutgoingEngageTransfer: Cannot sed transfer, length of $sizeOfTransfer is longer than 0xFFFF")
        }
        // the all zeros packet
        val sizeArray: ByteArray = ByteArray(size = maxPacketLength)
        // Bytes 0 and 1 hold the size little-endian; a 300-byte payload gives 0x2C, then 0x01.
        sizeArray.set(
            index = 0,
            value = (sizeOfTransfer and 0xFF).toByte()
        )
        sizeArray.set(
            index = 1,
            value = ((sizeOfTransfer and 0xFF00) shr 8).toByte()
        )
        // Byte 2 flags sequence-numbered packets with 0x4 and byte 3 carries the payload type;
        // bytes 4 to 19 stay zero.
        sizeArray.set(
            index = 2,
            value = if (usesSequenceNum) 0x4 else 0x0
        )
        sizeArray.set(
            index = 3,
            value = payloadType.value
        )

        blePeripheralManager.queueCommand(BLECommand(
            callbackContext = LengthWriteCallback(),
            serviceUUID = BLEServiceID.EngageServiceID.uuidValue,
            characteristicUUID = EngageWriteCharacteristic.RxLength.uuidValue,
            data = sizeArray,
            type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ))
    }

    private fun sendPacket(data: ByteArray) {
        Logger.info(EngageTransferEvent.SendPacket.value, this)
        blePeripheralManager.queueCommand(BLECommand(
            callbackContext = WriteCallback(),
            serviceUUID = BLEServiceID.EngageServiceID.uuidValue,
            characteristicUUID = EngageWriteCharacteristic.RxData.uuidValue,
            data = data,
            type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ))
    }

    private fun sendCrc() {
        Logger.info(EngageTransferEvent.SendCrc.value, this)

        // The CRC covers the whole unsplit payload, and its callback is the only place in this
        // class that receives the connection.
        blePeripheralManager.queueCommand(BLECommand(
            callbackContext = CrcCallback(connection),
            serviceUUID = BLEServiceID.EngageServiceID.uuidValue,
            characteristicUUID = EngageWriteCharacteristic.RxCRC.uuidValue,
            data = CRCCalculator().calculateCRC(chunks),
            type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        ))
    }

    private fun packetizeChunks() : ArrayList<ByteArray> {
        // Payload bytes per packet: 19 when byte 0 holds a sequence index, otherwise 20.
        val sequenceNumSpace = if (usesSequenceNum) (maxPacketLength - 1) else maxPacketLength

        val packets = ArrayList<ByteArray>()
        var packetIndex = 0

        val chunkLength = chunks.count()

        var chunkIndex = 0
        while (chunkIndex < chunkLength) {
            // copyInto treats range.last as an exclusive end, so each full step copies exactly
            // sequenceNumSpace bytes.
            var range = IntRange(chunkIndex, chunkIndex + sequenceNumSpace)

            // For a 45-byte payload with sequence numbers, steps start at 0, 19 and 38. The third
            // step has 38 + 19 > 45, so it copies bytes 38 to 44 and leaves the rest of the packet
            // zero.
            if (chunkIndex + sequenceNumSpace > chunks.count()) {
                // is last packet we know it is less than max size so set range upper to length
                range = IntRange(chunkIndex, chunkLength)
            }
            val packetArray = ByteArray(size = maxPacketLength)

            // copyInto returns its destination, so chunk is the 20-byte packetArray in both
            // branches.
            val chunk = if (usesSequenceNum) {
                // The packet index keeps only its low 8 bits, so it wraps after 256 packets.
                packetArray.set(
                    index = 0,
                    value = packetIndex.toByte()
                )
                chunks.copyInto(
                    destination = packetArray,
                    destinationOffset = 1,
                    startIndex = range.first,
                    endIndex = range.last
                )
            } else {
                chunks.copyInto(
                    destination = packetArray,
                    destinationOffset = 0,
                    startIndex = range.first,
                    endIndex = range.last
                )
            }

            // Transfer fits in a single packet
            if (chunkLength < sequenceNumSpace) {
                range = IntRange(chunkIndex, chunkLength + 1)
                chunk.slice(range)
            }

            // Each stored packet is a full 20-byte array, whatever its payload length.
            packets.add(chunk.copyOf())

            packetIndex += 1
            chunkIndex += sequenceNumSpace
        }

        return packets
    }
}
