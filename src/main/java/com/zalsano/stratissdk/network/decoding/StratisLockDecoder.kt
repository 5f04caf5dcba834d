/*
 * Turns a lock-list JSON response into a StratisLockCollection of typed lock objects.
 * decodeResponse parses the root object, walks its "locks" array and passes each element, together
 * with the root, to decodeLockObject. decodeLockObject picks the lock subclass by matching
 * "unlock_technology" against UnlockTechnology and returns null for unrecognised values, so those
 * locks are left out. The non-Chirp branches share decodeLockMeta, which calls decodeUnlockCommand
 * for the optional nested "unlock_command". Any exception that escapes decodeLockObject is
 * rewrapped by decodeResponse, so one malformed lock fails the whole collection instead of being
 * skipped.
 */
package com.zalsano.stratissdk.network.decoding

import com.zalsano.stratissdk.constants.UnlockTechnology
import com.zalsano.stratissdk.error.NetworkErrorParseFailed
import com.zalsano.stratissdk.model.UnlockCommand
import com.zalsano.stratissdk.model.lock.BrivoBLELock
import com.zalsano.stratissdk.model.lock.BrivoOnlineLock
import com.zalsano.stratissdk.model.lock.ChirpBeacon
import com.zalsano.stratissdk.model.lock.ChirpLock
import com.zalsano.stratissdk.model.lock.ChirpMeta
import com.zalsano.stratissdk.model.lock.ChirpSchedule
import com.zalsano.stratissdk.model.lock.DormaKabaLock
import com.zalsano.stratissdk.model.lock.EngageLock
import com.zalsano.stratissdk.model.lock.SaltoBLELock
import com.zalsano.stratissdk.model.lock.StratisLock
import com.zalsano.stratissdk.model.lock.StratisLockCollection
import com.zalsano.stratissdk.model.lock.StratisLockMetadata

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so one instance can decode any number of responses.
 */
class StratisLockDecoder {
    /**
     * Throws NetworkErrorParseFailed when the text is not a JSON object, when "locks" is missing
     * or not an array, or when any lock inside it fails to decode. An empty "locks" array gives an
     * empty collection.
     */
    internal fun decodeResponse(lockResponseString: String): StratisLockCollection {
        val lockResponseObject: JSONObject = try {
            JSONObject(lockResponseString)
        } catch (exception: Exception) {
            // The original exception's message is appended after a newline, so the cause remains
            // visible to callers.
            throw NetworkErrorParseFailed("Unable to convert response into JSON.\n ${exception.localizedMessage}")
        }
        val locksArrayObject: JSONArray = try {
            // Fails both when the key is absent and when its value is not a JSON array.
            lockResponseObject.getJSONArray("locks")
        } catch (exception: Exception) {
            throw NetworkErrorParseFailed("Key: locks invalid from response object.\n ${exception.localizedMessage}")
        }
        val locks: MutableList<StratisLock> = mutableListOf()
        for (i in 0 until locksArrayObject.length()) {
            // This lookup runs outside the try, so an array element that is not an object raises
            // the JSON library's exception directly rather than NetworkErrorParseFailed.
            val lockObject: JSONObject = locksArrayObject.getJSONObject(i)
            try {
                // The root object is passed along because Brivo BLE locks read their credential
                // and user id from the response level. A null result (unknown technology) is
                // simply not added.
                decodeLockObject(lockObject, lockResponseObject)?.let { locks.add(it) }
            } catch (exception: Exception) {
                throw NetworkErrorParseFailed("parseLockResponse failed: ${exception.localizedMessage}")
            }
        }
        return StratisLockCollection(locks)
    }

    /**
     * Returns a lock subclass chosen by unlock technology, or null when the technology is not a
     * known UnlockTechnology value. Other failures, including missing required keys, propagate to
     * decodeResponse.
     */
    private fun decodeLockObject(lockObject: JSONObject, lockResponseObject: JSONObject): StratisLock? {
        try {
            // "model", "id", "name" and "meta" are required for every technology, so a lock
            // without "meta" fails even on branches that ignore metaObject.
            val model: String = lockObject.getString("model")
            val id: String = lockObject.getString("id")
            val name: String = lockObject.getString("name")
            val metaObject: JSONObject = lockObject.getJSONObject("meta")

            // An unknown unlock technology throws NoSuchElementException, which skips the lock
            val technology = UnlockTechnology.values().first {
                // "unlock_technology" is read again for each enum value compared. If the key is
                // missing, getString throws a JSON exception instead of NoSuchElementException, so
                // the lock fails the response rather than being skipped.
                it.technology == lockObject.getString("unlock_technology")
            }

            return when (technology) {
                UnlockTechnology.CHIRP -> {
                    val chirpLockMetadataObject: JSONObject = try {
                        // Reads the same "meta" object that metaObject already holds, so after the
                        // lookup above this one has the key available.
                        lockObject.getJSONObject("meta")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: chirp_property_id invalid on Chirp Lock data")
                    }

                    val unlockURL = try {
                        // Chirp locks need a "links" object holding an "unlock" string. It becomes
                        // the lock's unlockEndpoint below.
                        lockObject.getJSONObject("links").getString("unlock")
                    } catch (e: Exception) {
                        throw NetworkErrorParseFailed("Key: unlock invalid on Chirp Lock data")
                    }

                    // Created with placeholder null and false values, then filled in from the JSON
                    // through the setters that follow.
                    val chirpLock = ChirpLock(null, model, id, name, false, technology)
                    try {
                        chirpLock.isAvailable = lockObject.getBoolean("is_available")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: is_available invalid on Chirp Lock data")
                    }
                    chirpLock.unlockEndpoint = unlockURL

                    // A missing "beacons" array gives an empty beacon list rather than an error.
                    val chirpBeaconsArrayObject = chirpLockMetadataObject.optJSONArray("beacons") ?: JSONArray()
                    val beacons = mutableListOf<ChirpBeacon>()
                    for (j in 0 until chirpBeaconsArrayObject.length()) {
                        val beaconObject = chirpBeaconsArrayObject.getJSONObject(j)
                        // Every beacon field is optional. Absent numbers become 0 and absent
                        // strings become empty strings, so a bare {} beacon still decodes.
                        beacons.add(
                            ChirpBeacon(
                                major = beaconObject.optInt("major"),
                                minor = beaconObject.optInt("minor"),
                                name = beaconObject.optString("name"),
                                accessPointId = beaconObject.optString("accessPointId"),
                                beaconId = beaconObject.optString("beaconId"),
                                createdAt = beaconObject.optString("createdAt"),
                                updatedAt = beaconObject.optString("updatedAt"),
                                uuid = beaconObject.optString("uuid")
                            )
                        )
                    }

                    // Only "chirp_property_id" is required here. The other flags fall back to
                    // false, access_timeout falls back to 0 and image_url falls back to an empty
                    // string.
                    chirpLock.meta = ChirpMeta(
                        reservationOnly = chirpLockMetadataObject.optBoolean("reservation_only", false),
                        chirpPropertyId = chirpLockMetadataObject.getString("chirp_property_id"),
                        accessTimeout = chirpLockMetadataObject.optInt("access_timeout", 0),
                        imageUrl = chirpLockMetadataObject.optString("image_url"),
                        staffOnly = chirpLockMetadataObject.optBoolean("staff_only", false),
                        beacons = beacons
                        )
                    val schedules = mutableListOf<ChirpSchedule>()

                    // Without a "schedule" array the lock is returned at once and
                    // chirpLock.schedules is never assigned.
                    val scheduleArrayObject = lockObject.optJSONArray("schedule") ?: return chirpLock

                    for (j in 0 until scheduleArrayObject.length()) {
                        val scheduleObject = scheduleArrayObject.getJSONObject(j)
                        // Each schedule entry must carry a "days" array of integers. For example,
                        // days [1,3,5] becomes the array {1,3,5}, while start, end and type are
                        // optional strings.
                        val daysListObject = scheduleObject.getJSONArray("days")
                        val daysList = mutableListOf<Int>()
                        for (d in 0 until daysListObject.length()) {
                            daysList.add(daysListObject.getInt(d))
                        }

                        schedules.add(
                            ChirpSchedule(
                                end = scheduleObject.optString("end"),
                                start = scheduleObject.optString("start"),
                                type = scheduleObject.optString("type"),
                                days = daysList.toTypedArray()
                            )
                        )
                    }

                    chirpLock.schedules = schedules
                    chirpLock
                }

                UnlockTechnology.ENGAGE_BLE -> {
                    val stratisLockMetadata = decodeLockMeta(metaObject)
                    // Engage, Brivo Online and DormaKaba locks need nothing beyond the shared
                    // metadata from decodeLockMeta.
                    EngageLock(null, model, id, name, false, stratisLockMetadata, technology)
                }

                UnlockTechnology.BRIVO_ONLINE -> {
                    val stratisLockMetadata = decodeLockMeta(metaObject)
                    BrivoOnlineLock(
                        identifier = id,
                        model = model,
                        isActionable = false,
                        name = name,
                        unlockTechnology = technology,
                        metaData = stratisLockMetadata
                    )
                }

                UnlockTechnology.BRIVO_BLE -> {
                    val bleCredential = try {
                        // Both Brivo BLE values come from the root response, not from the lock
                        // object, so every Brivo BLE lock in one response gets the same credential
                        // and user id.
                        lockResponseObject.getString("brivo_ble_credential")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: brivo_ble_credential invalid on Brivo Lock data")
                    }
                    val brivoUserId = try {
                        lockResponseObject.getString("brivo_user_id")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: brivo_user_id invalid on Brivo Lock data")
                    }
                    val stratisLockMetadata = decodeLockMeta(metaObject)
                    BrivoBLELock(
                        null,
                        model,
                        id,
                        name,
                        false,
                        stratisLockMetadata,
                        technology,
                        bleCredential,
                        brivoUserId
                    )
                }

                UnlockTechnology.DORMAKABA_BLE -> {
                    val stratisLockMetadata = decodeLockMeta(metaObject)
                    DormaKabaLock(
                        identifier = id,
                        model = model,
                        isActionable = false,
                        name = name,
                        unlockTechnology = technology,
                        metaData = stratisLockMetadata
                    )
                }

                UnlockTechnology.SALTO_BLE -> {
                    // Salto keys sit on the lock object itself, and both are required before the
                    // metadata is decoded.
                    val binaryKeyData = try {
                        lockObject.getString("salto_binary_key_data")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: salto_binary_key_data invalid on Salto Lock data")
                    }

                    val saltoInstallationID = try {
                        lockObject.getString("salto_installation_id")
                    } catch (exception: Exception) {
                        throw NetworkErrorParseFailed("Key: salto_installation_id invalid on Salto Lock data")
                    }
                    val stratisLockMetadata = decodeLockMeta(metaObject)
                    SaltoBLELock(
                        null,
                        model,
                        id,
                        name,
                        false,
                        stratisLockMetadata,
                        technology,
                        binaryKeyData,
                        saltoInstallationID
                    )
                }
            }
        } catch (exception: NoSuchElementException) {
            // Reached through the UnlockTechnology lookup at the top of the try, which turns an
            // unrecognised technology string into a skipped lock.
            return null
        } catch (exception: Exception) {
            // Rethrown unchanged, so decodeResponse wraps it into NetworkErrorParseFailed.
            throw exception
        }
    }

    /**
     * Builds the shared metadata for non-Chirp locks. "resident_lock" and "unit_name" are
     * required. Every other field is optional, and the nested unlock command is decoded last.
     */
    private fun decodeLockMeta(lockMetadataObject: JSONObject): StratisLockMetadata {
        val expirationDate: String?
        val isResidentLock: Boolean
        val serialNumber: String?
        val unitId: Int
        val unlockCommandObject: JSONObject?
        val bluetoothReaderId: String?
        val unitName: String
        val accessPointId: String?

        try {
            // optString yields an empty string, not null, for a missing key, so expirationDate,
            // serialNumber and bluetoothReaderId hold "" when absent. A missing unit_id becomes 0.
            expirationDate = lockMetadataObject.optString("expiration_date")
            serialNumber = lockMetadataObject.optString("serial_number")
            unitId = lockMetadataObject.optInt("unit_id")
            unlockCommandObject = lockMetadataObject.optJSONObject("unlock_command")
            bluetoothReaderId = lockMetadataObject.optString("bluetooth_reader_id")
            // A missing or non-boolean "resident_lock" throws, failing the whole lock.
            isResidentLock = lockMetadataObject.getBoolean("resident_lock")
            unitName = lockMetadataObject.getString("unit_name")
            accessPointId = try {
                // Unlike the other strings, a missing "access_point_id" maps to null, not to an
                // empty string.
                lockMetadataObject.getString("access_point_id")
            } catch (exception: Exception) {
                null
            }
        } catch (exception: Exception) {
            // Rethrows the original exception unchanged, so callers see the JSON library's error.
            throw exception
        }

        // Runs only after all the metadata fields have been read, and passes null through when
        // "unlock_command" is absent or not an object.
        val unlockCommand = decodeUnlockCommand(unlockCommandObject)

        return StratisLockMetadata(
            expirationDate = expirationDate,
            residentLock = isResidentLock,
            serialNumber = serialNumber,
            unitId = unitId,
            unitName = unitName,
            unlockCommand = unlockCommand,
            bluetoothReaderID = bluetoothReaderId,
            accessPointID = accessPointId
        )
    }

    /**
     * Returns null for a missing command. Otherwise "seqNum", "prefetch" and "svrCmds" are all
     * required. For example, {"seqNum":3,"prefetch":true,"svrCmds":["a","b"]} gives
     * UnlockCommand(3, true, ["a","b"]).
     */
    private fun decodeUnlockCommand(unlockCommandObject: JSONObject?): UnlockCommand? {
        var seqNum: Int
        var prefetch: Boolean
        var svrCmds: Array<String>
        // The null check comes before any read, so an absent command never reaches the getters.
        if (unlockCommandObject == null) return null
        try {
            seqNum = unlockCommandObject.getInt("seqNum")
            prefetch = unlockCommandObject.getBoolean("prefetch")
            // Copies the JSON array into a fixed-size Array<String> index by index, keeping
            // element order. An empty array gives an empty command list.
            svrCmds = unlockCommandObject.getJSONArray("svrCmds").let { svrCmdsJSONArray ->
                Array(svrCmdsJSONArray.length()) { index ->
                    return@Array svrCmdsJSONArray.getString(index)
                }
            }
        } catch (exception: Exception) {
            throw exception
        }
        // The three values are passed positionally in the order seqNum, prefetch, svrCmds.
        return UnlockCommand(seqNum, prefetch, svrCmds)
    }
}
