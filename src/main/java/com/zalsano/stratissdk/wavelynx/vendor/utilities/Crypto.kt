/*
 * Keeps an AES-GCM secret in the Android keystore under a caller-chosen alias and encrypts or
 * decrypts with it, alongside static helpers for AES-GCM with raw keys and for P-256 key
 * agreement. Constructing a Crypto creates the entry only when the alias is absent, so later
 * instances reuse the same key. encrypt and decrypt fetch the key from the keystore on every call.
 * removeKeys deletes the entry, and generateKeys recreates it.
 */
package com.zalsano.stratissdk.wavelynx.vendor.utilities

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

private const val KEY_X500PRINCIPAL = "CN=SecureStorage, O=ZalsaNo, OU=StratisSdk, DC=COM ,C=US"

/**
 * Always yields 32 bytes, whatever the input length, including an empty array.
 */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

class Crypto(private val alias: String, context: Context) {
    companion object {
        private const val ANDROID_KEY_STORE_NAME = "AndroidKeyStore"
        private const val AES_MODE_M_OR_GREATER = "AES/GCM/NoPadding"
        /**
         * Default IV for all four encrypt and decrypt methods, so a ciphertext decrypts only if
         * the same IV is passed again or left to default.
         */
        val NULL_GCM_IV = ByteArray(size = 12) { 0.toByte() }

        /**
         * Uses a raw AES key instead of the keystore entry, so the key must be 16, 24 or 32 bytes.
         * Output is the ciphertext followed by a 16-byte tag, so 10 bytes of data yield 26.
         */
        fun externalEncrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            val cipher: Cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            val secretKey: SecretKey = SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES)

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))

            return cipher.doFinal(data)
        }

        /**
         * Expects data with its trailing 16-byte tag; doFinal throws if the key, IV or tag do not
         * match, rather than returning altered bytes.
         */
        fun externalDecrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            val cipher: Cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            val secretKey: SecretKey = SecretKeySpec(key, KeyProperties.KEY_ALGORITHM_AES)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))

            return cipher.doFinal(data)
        }

        /**
         * Returns a fresh P-256 pair on each call; nothing is stored, so the caller owns the
         * private key.
         */
        fun generateEcPair(): KeyPair {
            val keyPairGenerator = KeyPairGenerator.getInstance("EC")

            keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))

            return keyPairGenerator.generateKeyPair()
        }

        /**
         * Parses the bytes as an X.509 certificate in PEM or DER form and returns only its key;
         * bytes holding a bare public key make generateCertificate throw.
         */
        fun publicKeyFromPem(pem: ByteArray): PublicKey {
            val cert: Certificate = CertificateFactory
                    .getInstance("X.509").generateCertificate(pem.inputStream())

            return cert.publicKey
        }

        /**
         * The cast throws for a non-EC peer key, and both keys must be on the same curve; for
         * P-256 the shared secret is 32 bytes.
         */
        fun ecdh(keyPair: KeyPair, otherPublicKey: PublicKey): ByteArray {
            val otherPublicKeyEc = otherPublicKey as ECPublicKey
            val ka = KeyAgreement.getInstance("ECDH")

            ka.init(keyPair.private)

            ka.doPhase(otherPublicKeyEc, true)

            return ka.generateSecret()
        }

        fun eccKdf(sharedSecret: ByteArray, ephemeralPublicKey: ByteArray): ByteArray {
            // TODO - Perform KDF Operation
            return ByteArray(0)
        }
    }

    init {
        // load(null) initialises the AndroidKeyStore, which has no stream to read; containsAlias
        // throws without it.
        val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME).apply { load(null) }

        if (!keyStore.containsAlias(alias)) generateKeys(context = context)
    }

    // Reloads on each call so it sees entries deleted or created since construction; a missing
    // alias returns null.
    private fun getSecretKey(): Key {
        val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)

        keyStore.load(null)

        return keyStore.getKey(alias, null)
    }

    fun generateKeys(context: Context) {
        // From API 23 the key is limited to GCM without padding, and randomized encryption is
        // disabled so callers may pass their own IV, including the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE_NAME)

            keyGenerator.init(
                KeyGenParameterSpec.Builder(  alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build()
            )

            keyGenerator.generateKey()
        } else {
            @Suppress("DEPRECATION")
            var startDate: Calendar = Calendar.getInstance()
            @Suppress("DEPRECATION")
            var endDate: Calendar = Calendar.getInstance()
            // The self-signed certificate the spec requires is valid from now until 99 years
            // ahead.
            endDate.add(Calendar.YEAR, 99)

            val spec: KeyPairGeneratorSpec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(
                    X500Principal(
                        KEY_X500PRINCIPAL
                    )
                )
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(startDate.time)
                .setEndDate(endDate.time)
                .build()

            val keyPairGenerator: KeyPairGenerator = KeyPairGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE_NAME)

            keyPairGenerator.initialize(spec)

            keyPairGenerator.generateKeyPair()
        }
    }

    // getSecretKey runs before init, so a deleted alias fails here; the output carries the 16-byte
    // tag, as in externalEncrypt.
    fun encrypt(data:ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        val cipher: Cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)

        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))

        return cipher.doFinal(data)
    }

    // Needs the alias key and the IV that encrypt used; a wrong IV or altered data makes doFinal
    // throw.
    fun decrypt(data: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)

        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))

        return cipher.doFinal(data)
    }

    // Deletes only this alias; encrypt and decrypt then fail until generateKeys runs again.
    fun removeKeys() {
        val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME).apply { load(null) }
        keyStore.deleteEntry(alias)
    }
}
