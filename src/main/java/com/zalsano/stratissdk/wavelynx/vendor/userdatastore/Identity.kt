/*
 * Holds one EC key pair in memory and persists it in SecureStore as Java-serialized bytes. loadup
 * restores the stored pair or, if none exists, calls regenerate, which replaces any earlier pair
 * with a new saved one. The encoding helpers return "" while keyPair is null, so loadup or
 * regenerate must run first.
 */
package com.zalsano.stratissdk.wavelynx.vendor.userdatastore

import android.content.Context
import android.util.Base64
import com.zalsano.stratissdk.wavelynx.vendor.utilities.Crypto
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore
import com.zalsano.stratissdk.wavelynx.vendor.utilities.sha256
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.KeyPair

/** Shared singleton object holding the EC identity key pair. */
object Identity {
    private const val KEYPAIR_KEY = "com.zalsano.stratissdk.identity.keypair"
    var keyPair: KeyPair? = null  // mutable: loaded or regenerated

    /** Load existing pair from SecureStore or create new one. */
    fun loadup(context: Context) {
        val stored = SecureStore.loadBytes(context, KEYPAIR_KEY)
        if (stored != null) {
            val ois = ObjectInputStream(ByteArrayInputStream(stored))
            // The cast throws if the stored bytes are not a serialized KeyPair; there is no
            // fallback to regenerate here.
            keyPair = ois.readObject() as KeyPair
        } else {
            regenerate(context)
        }
    }

    /** Create a new keypair and persist it. */
    fun regenerate(context: Context) {
        keyPair = Crypto.generateEcPair()
        val bos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(bos)
        oos.writeObject(keyPair)
        SecureStore.saveBytes(context, KEYPAIR_KEY, bos.toByteArray())
    }

    /**
     * Base64.DEFAULT wraps long output and appends a newline, so callers comparing strings must
     * allow for it.
     */
    fun base64PublicKey(): String =
        keyPair?.let { Base64.encodeToString(it.public.encoded, Base64.DEFAULT) } ?: ""

    /**
     * This is the sha256 digest of the same encoded key bytes used by base64PublicKey.
     */
    fun publicKeyHash(): String =
        keyPair?.let { Base64.encodeToString(it.public.encoded.sha256(), Base64.DEFAULT) } ?: ""
}
