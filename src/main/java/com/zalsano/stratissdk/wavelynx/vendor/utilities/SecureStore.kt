/*
 * Stores byte values as encrypted hex strings in one private SharedPreferences file. Values are
 * encrypted either with a key derived from a pin or with the Crypto key under a fixed alias.
 * initializeStore wipes the file, generates keys, derives the pin key and writes a fixed
 * validation block. unlock later derives the key again and checks that the block decrypts back to
 * the same bytes. The derived key is held only in memory, so unlock or initializeStore must run
 * before saveBytes writes anything or pin-protected loads return data.
 */
package com.zalsano.stratissdk.wavelynx.vendor.utilities

import android.content.Context
import android.content.SharedPreferences

object SecureStore {
    private var PREFS_NAME: String = "com.zalsano.stratissdk.securestore"
    private var SECURE_STORAGE_ALIAS: String = "com.zalsano.stratissdk.securestore.key"
    private var SETUP_KEY: String = "com.zalsano.stratissdk.securestore.exists"

    private val SETUP_VAL: ByteArray = "stratissdkvalidationblock".toByteArray()
    private var userKey: ByteArray? = null // key derived from the pin; encrypts and decrypts the user-protected values
    private var NULL_STRING: String = ""


    private fun deriveUserKey(context: Context, pin: ByteArray) {
        val crypto = Crypto(SECURE_STORAGE_ALIAS, context)
        // The key is the alias key's encryption of the pin's SHA-256 digest, cut to its first 32
        // bytes.
        userKey = crypto.encrypt(pin.sha256()).take(32).toByteArray()
    }

    fun unlock(context: Context, pin: ByteArray): Boolean {
        deriveUserKey(context, pin)
        // With a different pin the validation block fails to decrypt or does not match, so the
        // result is false.
        return validate(context)
    }

    fun initializeStore(context: Context, pin: ByteArray) {
        // Everything is wiped first, because entries written under an older key could no longer be
        // read.
        clear(context)

        Crypto(SECURE_STORAGE_ALIAS, context).generateKeys(context)

        deriveUserKey(context, pin)

        saveBytes(context, SETUP_KEY, SETUP_VAL)
    }

    fun exists(context: Context): Boolean {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Checks only that the setup entry is present, not that any pin is correct.
        val result: String? = prefs.getString(SETUP_KEY, NULL_STRING)
        return result != NULL_STRING
    }

    fun validate(context: Context): Boolean {
        val stored: ByteArray? = loadBytes(context, SETUP_KEY)
        return stored != null && SETUP_VAL contentEquals stored
    }

    fun saveBytes(
        context: Context,
        key: String,
        value: ByteArray,
        userInfoRequired: Boolean = true
    ): Boolean {
        // Even alias-key writes need a derived key here; without one nothing is stored and false
        // is returned.
        userKey?.let {
            val enc: String = if (userInfoRequired) {
                Crypto.externalEncrypt(value, it).toHexString()
            } else {
                val crypto = Crypto(SECURE_STORAGE_ALIAS, context)
                crypto.encrypt(value).toHexString()
            }
            val prefs: SharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            with(prefs.edit()) {
                putString(key, enc)
                // apply() writes asynchronously, so true means the edit was queued, not that it is
                // on disk.
                apply()
            }
            return true
        }
        return false
    }

    fun loadBytes(context: Context, key: String, userInfoRequired: Boolean = true): ByteArray? {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val result: String? = prefs.getString(key, NULL_STRING)
        var retval: ByteArray? = null
        // A missing key returns null without decrypting.
        if (result == NULL_STRING) {
            return retval
        }
        try {
            if (userInfoRequired) {
                // A pin-protected read made before any key has been derived returns null.
                userKey?.let {
                    val enc = result!!.toHexByteArray()
                    retval = Crypto.externalDecrypt(enc, it)
                }
            } else {
                val crypto = Crypto(SECURE_STORAGE_ALIAS, context)
                retval = crypto.decrypt(result!!.toHexByteArray())
            }
            return retval
        }
        catch (ignored: Exception) {
        }
        return retval
    }

    fun removeEntry(context: Context, key: String): Boolean {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            remove(key)
            apply()
        }
        return true
    }

    fun clear(context: Context): Boolean {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        with(prefs.edit()) {
            clear()
            apply()
        }
        return true
    }
}
