/*
 * Keeps the current credential as process-wide mutable byte arrays plus a display string, and
 * mirrors them to SecureStore under fixed keys. loadup fills the fields from the store, commit
 * writes them back, and delete removes both the stored entries and the in-memory values. exists
 * reads only the fields, so after a process start loadup must run before exists can see stored
 * data.
 */
package com.zalsano.stratissdk.wavelynx.vendor.userdatastore

import android.content.Context
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore

/** Shared singleton object holding the current credential. */
object Credential {
    /**
     * An empty array means "not set"; exists treats any empty byte field as a missing credential.
     */
    var deviceId = ByteArray(0)
    var accessKmd = ByteArray(0)
    var accessCp = ByteArray(0)
    var keysetKmd = ByteArray(0)
    var keysetCp = ByteArray(0)
    var metadata = ByteArray(0)
    var cardDisplay = ""

    /**
     * commit, loadup and delete all use these keys; renaming one leaves data saved under the old
     * key unreachable.
     */
    val DEVICE_ID_KEY = "com.zalsano.stratissdk.deviceid"
    val ACCESS_KMD_KEY = "com.zalsano.stratissdk.accesskmd"
    val ACCESS_CP_KEY = "com.zalsano.stratissdk.accesscp"
    val KEYSET_KMD_KEY = "com.zalsano.stratissdk.keysetkmd"
    val KEYSET_CP_KEY = "com.zalsano.stratissdk.keysetcp"
    val META_KEY = "com.zalsano.stratissdk.meta"
    val CARD_DISPLAY_KEY = "com.zalsano.stratissdk.carddisplay"

    /** Persist in-memory fields to SecureStore. */
    fun commit(context: Context) {
        // commit writes every field unconditionally, including empty arrays, and does not consult
        // exists.
        SecureStore.saveBytes(context, DEVICE_ID_KEY, deviceId, false)
        SecureStore.saveBytes(context, ACCESS_KMD_KEY, accessKmd, false)
        SecureStore.saveBytes(context, ACCESS_CP_KEY, accessCp, false)
        SecureStore.saveBytes(context, KEYSET_KMD_KEY, keysetKmd, false)
        SecureStore.saveBytes(context, KEYSET_CP_KEY, keysetCp, false)
        SecureStore.saveBytes(context, META_KEY, metadata, false)
        // Kotlin's toByteArray uses UTF-8, matching the String constructor in loadup, so the text
        // round-trips.
        SecureStore.saveBytes(context, CARD_DISPLAY_KEY, cardDisplay.toByteArray())
    }

    /** Load credential fields from SecureStore into memory. */
    fun loadup(context: Context) {
        // A missing entry becomes an empty array, so the field ends up as "not set" rather than
        // null.
        deviceId = SecureStore.loadBytes(context, DEVICE_ID_KEY, false) ?: ByteArray(0)
        accessKmd = SecureStore.loadBytes(context, ACCESS_KMD_KEY, false) ?: ByteArray(0)
        accessCp = SecureStore.loadBytes(context, ACCESS_CP_KEY, false) ?: ByteArray(0)
        keysetKmd = SecureStore.loadBytes(context, KEYSET_KMD_KEY, false) ?: ByteArray(0)
        keysetCp = SecureStore.loadBytes(context, KEYSET_CP_KEY, false) ?: ByteArray(0)
        metadata = SecureStore.loadBytes(context, META_KEY, false) ?: ByteArray(0)
        cardDisplay = String(SecureStore.loadBytes(context, CARD_DISPLAY_KEY) ?: ByteArray(0))
    }

    /** Delete the stored credential entries and clear the fields. */
    fun delete(context: Context) {
        SecureStore.removeEntry(context, DEVICE_ID_KEY)
        SecureStore.removeEntry(context, ACCESS_KMD_KEY)
        SecureStore.removeEntry(context, ACCESS_CP_KEY)
        SecureStore.removeEntry(context, KEYSET_KMD_KEY)
        SecureStore.removeEntry(context, KEYSET_CP_KEY)
        SecureStore.removeEntry(context, META_KEY)
        SecureStore.removeEntry(context, CARD_DISPLAY_KEY)
        // Also clear in-memory members
        deviceId = ByteArray(0)
        accessKmd = ByteArray(0)
        accessCp = ByteArray(0)
        keysetKmd = ByteArray(0)
        keysetCp = ByteArray(0)
        metadata = ByteArray(0)
        cardDisplay = ""
    }

    /** Return true if required credential fields are non-empty. */
    fun exists(): Boolean =
        deviceId.isNotEmpty() && accessKmd.isNotEmpty() && accessCp.isNotEmpty()
                && keysetKmd.isNotEmpty() && keysetCp.isNotEmpty()
                && metadata.isNotEmpty()
}
