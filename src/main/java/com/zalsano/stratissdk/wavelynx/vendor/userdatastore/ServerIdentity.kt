/*
 * Keeps the server's public key, hash and credential name in shared mutable fields.
 * populateFromApi fills them from API strings and then persists them, while loadup fills them from
 * SecureStore. save writes all three under fixed keys: the key as a Java-serialized object, and
 * the hash and name as raw string bytes. exists checks that every field is non-null.
 */
package com.zalsano.stratissdk.wavelynx.vendor.userdatastore

import android.content.Context
import android.util.Base64
import com.zalsano.stratissdk.wavelynx.vendor.utilities.Crypto
import com.zalsano.stratissdk.wavelynx.vendor.utilities.SecureStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.PublicKey

object ServerIdentity {
    private const val SERVER_PUBKEY_KEY = "com.zalsano.stratissdk.serveridentity"
    private const val SERVER_HASH_KEY = "com.zalsano.stratissdk.serveridentity.serverhash"
    private const val SERVER_CRED_NAME_KEY = "com.zalsano.stratissdk.serveridentity.name"

    var publicKey: PublicKey? = null
    var hash: String? = null
    var credentialName: String? = null

    fun populateFromApi(context: Context, pubKey: String, hash: String, name: String): Boolean {
        try {
            val pubKeyBytes = Base64.decode(pubKey, Base64.DEFAULT)
            ServerIdentity.publicKey = Crypto.publicKeyFromPem(pubKeyBytes)
            ServerIdentity.hash = hash
            ServerIdentity.credentialName = name
            // Saving happens inside the try, so a storage or serialization failure also returns
            // false, even though the fields have already been updated.
            this.save(context)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    fun loadup(context: Context) {
        // First the public key
        val pubKeyArray = SecureStore.loadBytes(context, SERVER_PUBKEY_KEY)
        if (pubKeyArray != null) {
            val byteIn = ByteArrayInputStream(pubKeyArray)
            val objIn = ObjectInputStream(byteIn)
            publicKey = objIn.readObject() as PublicKey
        }
        // A missing entry becomes an empty string rather than null, so after loadup hash and
        // credentialName are never null and exists then depends only on publicKey.
        val savedHash = SecureStore.loadBytes(context, SERVER_HASH_KEY) ?: ByteArray(0)
        hash = String(savedHash)
        val savedName = SecureStore.loadBytes(context, SERVER_CRED_NAME_KEY) ?: ByteArray(0)
        credentialName = String(savedName)
    }

    fun save(context: Context) {
        val byteOut = ByteArrayOutputStream()
        val objOut = ObjectOutputStream(byteOut)
        objOut.writeObject(publicKey)
        val pubKeyArray = byteOut.toByteArray()
        SecureStore.saveBytes(context, SERVER_PUBKEY_KEY, pubKeyArray)
        // Null is stored as an empty array, which loadup reads back as an empty string.
        val hashBytes = hash?.toByteArray() ?: ByteArray(0)
        SecureStore.saveBytes(context, SERVER_HASH_KEY, hashBytes)
        val nameBytes = credentialName?.toByteArray() ?: ByteArray(0)
        SecureStore.saveBytes(context, SERVER_CRED_NAME_KEY, nameBytes)
    }

    fun exists(): Boolean = publicKey != null && hash != null && credentialName != null
}
