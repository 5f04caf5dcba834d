/*
 * Builds the byte command sent to a Brivo lock over BLE from an access point ID, a credential and
 * a user ID. The first getUnlockCommand stamps the current UTC time, floored to a 0- or 30-second
 * mark, and passes it to the overload that takes a date string. That overload hashes the time,
 * credential and access point ID, then adds a header and both IDs. It wraps the result in two
 * tagged, length-prefixed layers, each closed by a CRC. The formatter is a shared field whose zone
 * is set on every call.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.crypto.Keccak
import com.zalsano.stratissdk.crypto.KeccakParameter
import com.zalsano.stratissdk.extensions.hexStringAsDecimalByteArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class BrivoBLEUnlockCommandService {
    private val credentialTag : Byte = 0x7B
    private val dataTag : Byte = 0xF1.toByte()
    private var okStatus : Byte = 0x00

    private val timeZone = TimeZone.getTimeZone("UTC")
    private val simpleDateFormatter =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)

    /**
     * Any null argument yields an empty array instead of a command, so callers must treat size 0
     * as no command.
     */
    internal fun getUnlockCommand(accessPointID: String?, brivoCredential: String?, brivoUserID: String?): ByteArray {
        if (accessPointID == null) {
            return byteArrayOf()
        }
        if (brivoCredential == null) {
            return byteArrayOf()
        }

        if (brivoUserID == null) {
            return byteArrayOf()
        }

        simpleDateFormatter.timeZone = timeZone
        val calendar = Calendar.getInstance(timeZone)
        // Seconds are floored before formatting, so every call within the same half minute
        // produces the same string; 12:00:47 prints as 12:00:30.
        val currentDateAsString = simpleDateFormatter.format(flooredTime(calendar).time)

        return getUnlockCommand(accessPointID, brivoCredential, brivoUserID, currentDateAsString)
    }

    /**
     * dateString must be in yyyy-MM-ddTHH:mm:ss form without a zone, because Z and the
     * colon-separated fields are appended here to give <date>Z:<credential>:<accessPointID>.
     */
    internal fun getUnlockCommand(accessPointID: String, brivoCredential: String, brivoUserID: String, dateString: String): ByteArray {
        val assembledCredential = hashBLECredential(dateString + "Z:$brivoCredential:$accessPointID")
        val assembledUnlockCredential = assembleUnlockCredential(brivoUserID, accessPointID, assembledCredential)

        return assembleUnlockCommand(assembledUnlockCredential)
    }

    // Rounds the seconds down to either 0 or 30
    private fun flooredTime(calendar: Calendar) : Calendar {
        calendar.also {
            if (it.get(Calendar.SECOND) >= 30) {
                it.set(Calendar.SECOND, 30)
            } else {
                it.set(Calendar.SECOND, 0)
            }
        }

        return calendar
    }

    private fun assembleUnlockCredential(brivoUserID: String, accessPointID: String, assembledCredential: ByteArray): ByteArray {
        val header = byteArrayOf(0x01, 0x00)
        // Both IDs must parse as decimal Int, or toInt throws NumberFormatException. Each becomes
        // an eight-digit hex string, so 1234 gives 000004d2.
        val paddedUserID = brivoUserID.toInt().padHex().hexStringAsDecimalByteArray()
        val paddedLockID = accessPointID.toInt().padHex().hexStringAsDecimalByteArray()

        return header + paddedUserID + paddedLockID + assembledCredential
    }

    private fun assembleUnlockCommand(body: ByteArray): ByteArray {
        // Layout from outside in: status, data tag, packet length, credential tag, inner length,
        // bit length, body, inner CRC high byte first, outer CRC low byte first. The bit length is
        // body bytes times eight, cut to its low 8 bits by toByte.
        val bitLength = (body.size * 8).toByte()
        val commandBase = byteArrayOf(bitLength) + body
        val commandBaseCRCCCITT = commandBase + calculateCrc16(commandBase, true)
        val sizeOfCommandBase : Byte = commandBaseCRCCCITT.size.toByte()
        val commandPacket = byteArrayOf(credentialTag, sizeOfCommandBase) + commandBaseCRCCCITT
        val sizeOfCommandPacket : Byte = commandPacket.size.toByte()
        val assembledCommandPacket = byteArrayOf(okStatus, dataTag, sizeOfCommandPacket) + commandPacket

        return assembledCommandPacket + calculateCrc16(assembledCommandPacket, false)
    }

    private fun hashBLECredential(credentialText: String): ByteArray {
        val bytes = credentialText.toByteArray()
        val digest = Keccak.digest(bytes, KeccakParameter.SHAKE128)
        // Keeps only the first half of the digest, rounded down for odd sizes.
        return digest.slice(0..digest.size / 2 - 1).toByteArray()
    }

    private fun calculateCrc16(data: ByteArray, isCredential: Boolean): ByteArray {
        var crcVal = 0x6363
        data.forEach {
            crcVal = updateCrc16Ccitt(crcVal, it)
        }

        // crcVal stays within 16 bits, so slicing 2..3 drops only zero padding. For example,
        // 0x1234 gives 12 34 when isCredential is true and 34 12 when false.
        val crcBytes = toByteArray(crcVal, isCredential)
        return crcBytes.slice(2..3).toByteArray()
    }

    private fun updateCrc16Ccitt(crcVal: Int, dataByte: Byte): Int {
        var finalCrcVal = crcVal

        /*
        size – Number of bits in the check value.
            width = 16 [ from CRC-CCITT desc.]

        poly – Poly used in the division of the augmented message.
            poly = 0x1021 [ from CRC-CCITT desc.]

        crcval – Initial fill of the register.
            crcVal = 0x6363 [ from CRC-CCITT desc.]


        dataByte – Byte for which to calculate the crc
        */

        var crcLowByte = crcVal and 0xFF
        var dataByteAsUInt = dataByte.toUByte().toInt()
        var crcLowByteXored = crcLowByte xor dataByteAsUInt
        // The toUByte keeps 8 bits, so x stays within 0..0xFF and the shifts below keep the result
        // within 16 bits.
        var x = crcLowByteXored xor ((crcLowByteXored shl 4).toUByte().toInt())

        finalCrcVal = finalCrcVal shr 8
        finalCrcVal = finalCrcVal or (x shl 8)
        finalCrcVal = finalCrcVal xor (x shr 4)
        finalCrcVal = finalCrcVal xor (x shl 3)

        return finalCrcVal
    }

    private fun Int.padHex(): String {
        val rawHex = Integer.toHexString(this)
        val rawHexCount = rawHex.count()
        val paddingAlphabet = "0000000"
        val paddingCount = 8 - rawHexCount
        val padding = paddingAlphabet.slice(0..paddingCount - 1)

        return padding + rawHex
    }

    private fun toByteArray(value: Int, isBigEndian: Boolean): ByteArray {
        var v = value
        var byteList = byteArrayOf()
        if (v == 0) {
            byteList += v.toByte()
        } else {
            while (v != 0) {
                byteList += v.toByte() // store the least significant first; both byte orders below reverse it
                v = v ushr 8
            }
        }

        var padding = byteArrayOf()
        val paddingCount = 4 - byteList.count()
        for(i in 1..paddingCount){
            padding += 0x00
        }

        return when (isBigEndian) {
            true -> padding + byteList.reversedArray()
            // Low byte first within the last two bytes, also when the high byte is zero
            false -> (padding + byteList.reversedArray()).let { byteArrayOf(it[0], it[1], it[3], it[2]) }
        }
    }
}
