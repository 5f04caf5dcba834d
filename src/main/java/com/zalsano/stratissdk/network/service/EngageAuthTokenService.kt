/*
 * Obtains an Engage auth token from the backend and uses it to build responses to authentication
 * challenges. At construction each instance creates three random byte arrays of 16, 16 and 32
 * bytes that back the params' device UID, user UID and temp key. These are sent hex-encoded with
 * the token request and are passed to the token decoder along with the response.
 * getChallengeResponse encrypts a challenge with the token's temp key using AES-CBC and places the
 * result between the token's device UID and the token bytes. Each step logs a start event and then
 * a success or failure event.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorInvalidResponse
import com.zalsano.stratissdk.error.NetworkErrorUnknown
import com.zalsano.stratissdk.extensions.hexEncodedString
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageAuthTokenServiceEvent
import com.zalsano.stratissdk.model.lock.EngageAuthToken
import com.zalsano.stratissdk.model.lock.EngageAuthTokenParams
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.EngageAuthTokenDecoder
import com.zalsano.stratissdk.network.decoding.ResponseDecoder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EngageAuthTokenService {
    private val responseHandler = ResponseHandler()
    /**
     * SecureRandom is wrapped as a Kotlin Random so that nextBytes(n) returns fresh random arrays
     * of n bytes.
     */
    private val secureRandom = SecureRandom().asKotlinRandom()
    /**
     * The params are fixed for the life of the instance, so repeated getAuthToken calls on one
     * instance send the same IDs and temp key.
     */
    private val engageAuthTokenParams = EngageAuthTokenParams(
        secureRandom.nextBytes(16),
        secureRandom.nextBytes(16),
        secureRandom.nextBytes(32)
    )

    @Throws(NetworkError::class)
    suspend fun getAuthToken(): EngageAuthToken {
        Logger.info(EngageAuthTokenServiceEvent.Started.value, this)

        val requestBody = HashMap<String, Any>()
        requestBody["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        // The counter is always sent as 0, and temp_key_encoding tells the backend that the byte
        // fields below are hex strings.
        requestBody["counter"] = 0
        requestBody["temp_key_encoding"] = "hex"
        requestBody["device_id"] = engageAuthTokenParams.deviceUID.hexEncodedString()
        requestBody["user_uid"] = engageAuthTokenParams.userUID.hexEncodedString()
        requestBody["temp_key"] = engageAuthTokenParams.tempKey.hexEncodedString()

        return withContext(Dispatchers.IO) {
            try {
                handleResponse(responseHandler.handleResponse(ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                    BucloudEndpointURI.GetAuthToken(), requestBody)))
            } catch (networkError: NetworkError) {
                throw networkError
            }
        }
    }

    /**
     * Returns deviceUID, then the ciphertext, then the token, joined into one array; it returns
     * null when authToken is null or encryption yields null. For example, a 16-byte challenge
     * contributes 16 ciphertext bytes to the middle of the array.
     */
    internal fun getChallengeResponse(authChallenge: ByteArray, authToken: EngageAuthToken?): ByteArray? {
        Logger.info(EngageAuthTokenServiceEvent.GetChallengeResponseStarted.value, this)

        authToken?.let {
            val encryptedData = encryptDataWithTempKey(authChallenge, authToken.tempKey)
            encryptedData?.let {
                Logger.info(EngageAuthTokenServiceEvent.GetChallengeResponseSuccess.value, authToken)
                return authToken.deviceUID + encryptedData + authToken.token
            }
        }

        Logger.info(EngageAuthTokenServiceEvent.GetChallengeResponseFailure.value, this)
        return null
    }

    /// Encrypts the data using AES-CBC with zero IV
    /// - returns: The encrypted data, or null without a temp key
    internal fun encryptDataWithTempKey(data: ByteArray, tempKey: ByteArray?): ByteArray? {
        // The parameter is shadowed by a var so that the zero padding below can reassign it.
        var data = data
        Logger.info(EngageAuthTokenServiceEvent.EncryptTempKeyStarted.value, this)

        // Extend data whose length is not a multiple of the block size,
        // the result is trimmed afterwards
        val padding_length: Int = if (data.size % 16 != 0) 16 - data.size % 16 else 0
        // Zero-pads the data to the next multiple of 16; for example, a 20-byte input gets 12 zero
        // bytes and becomes 32 bytes long.
        if (data.size % 16 != 0) {
            data += ByteArray(padding_length)
        }
        if (tempKey != null) {
            // The key length selects the AES variant and must be 16, 24 or 32 bytes; any other
            // length makes cipher.init throw, and that exception is not caught here.
            val secretKey = SecretKeySpec(tempKey, 0, tempKey.size, "AES")
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val ivSpec = IvParameterSpec(ByteArray(cipher.blockSize))
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
            Logger.info(EngageAuthTokenServiceEvent.EncryptTempKeySuccess.value, this)
            // The input is already block-aligned, so PKCS5Padding adds one full extra block. The
            // slice drops that block: 32 padded bytes encrypt to 48, and the slice keeps the first
            // 32.
            return cipher.doFinal(data).sliceArray(0..data.lastIndex)
        }

        Logger.info(EngageAuthTokenServiceEvent.EncryptTempKeyFailure.value, this)
        return null
    }

    /**
     * After the generic success check, decodes the token using this instance's params; every
     * failure path logs before it throws.
     */
    @Throws(NetworkError::class)
    private fun handleResponse(response: String): EngageAuthToken {
        try {
            val genericResponse = ResponseDecoder().decodeResponse(response)

            if (genericResponse.isSuccess) {
                val decodedResponse = EngageAuthTokenDecoder().decodeResponse(response, engageAuthTokenParams)
                Logger.info(EngageAuthTokenServiceEvent.Success.value, this)

                return decodedResponse
            } else {
                val networkError =
                    NetworkErrorInvalidResponse(genericResponse.statusMessage ?: "Invalid Response")
                Logger.error(EngageAuthTokenServiceEvent.Failure.value, this, networkError)

                throw networkError
            }
        } catch (networkError: NetworkError) {
            Logger.error(EngageAuthTokenServiceEvent.Failure.value, this, networkError)
            throw networkError
        } catch (error: Exception) {
            // Any non-network exception, such as a decoding failure, is wrapped as
            // NetworkErrorUnknown with its localized message or "Unknown Error".
            val networkError = NetworkErrorUnknown(error.localizedMessage ?: "Unknown Error")
            Logger.error(EngageAuthTokenServiceEvent.Failure.value, this, networkError)

            throw networkError
        }
    }
}
