/*
 * Fetches unlock or reset commands for a lock from the backend and reports successful unlocks to
 * it. The two getters call sendRequest, which posts the property and lock ids on the IO dispatcher
 * and passes the raw response string to handleResponse. handleResponse checks the generic status
 * first and decodes a command only on success. Failures are logged and rethrown as NetworkError
 * types until the getters turn them into null. Reporting a success only logs network failures and
 * never rethrows them.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorInvalidResponse
import com.zalsano.stratissdk.error.NetworkErrorUnknown
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.EngageUnlockCommandServiceEvent
import com.zalsano.stratissdk.model.UnlockCommand
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.EngageUnlockCommandDecoder
import com.zalsano.stratissdk.network.decoding.ResponseDecoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EngageUnlockCommandService {

    /**
     * One handler per service instance, used by both the report call and sendRequest.
     */
    private val responseHandler = ResponseHandler()

    suspend fun reportSuccessfulUnlock(lockID: String?, unlockCommand: UnlockCommand?) {
        Logger.info(EngageUnlockCommandServiceEvent.ReportSuccessRequestCreated.value, this)

        val params = HashMap<String, Any?>()
        params["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        params["lockId"] = lockID
        // Falls back to false when unlockCommand is null, so the key is always sent.
        params["prefetch"] = unlockCommand?.prefetch ?: false
        params["success"] = true

        // Building and sending the request run on the IO dispatcher so the blocking network work
        // stays off the caller's thread.
        withContext(Dispatchers.IO) {
            try {
                val request = ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                    BucloudEndpointURI.ReportSuccessfulUnlock(), params
                )
                responseHandler.handleResponse(request)
                // The qualified this is needed because inside the withContext lambda a bare this
                // is the CoroutineScope, not the service.
                Logger.info(EngageUnlockCommandServiceEvent.ReportSuccessRequestSuccess.value, this@EngageUnlockCommandService)
            } catch (e: NetworkError) {
                Logger.error(EngageUnlockCommandServiceEvent.ReportSuccessRequestFailure.value, this@EngageUnlockCommandService, e)
            }
        }
    }

    suspend fun getUnlockCommandForLockID(lockID: String?): UnlockCommand? {
        Logger.info(EngageUnlockCommandServiceEvent.GetUnlockCommandRequestCreated.value, this)
        // Any exception from sendRequest but a cancellation becomes null, so callers only see a
        // failure as a missing command.
        return try {
            sendRequest(lockID, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    suspend fun getResetCommandForLockID(lockID: String?): UnlockCommand? {
        Logger.info(EngageUnlockCommandServiceEvent.GetResetCommandRequestCreated.value, this)
        return try {
            sendRequest(lockID, reset = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Throws on failure, unlike the two getters. The reset key is added only when reset is true
     * and is left out otherwise, never sent as false.
     */
    suspend fun sendRequest(lockID: String?, reset: Boolean): UnlockCommand? {
        val params = HashMap<String, Any?>()
        params["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        params["lock_id"] = lockID

        if (reset) {
            params["reset"] = true
        }

        return withContext(Dispatchers.IO) {
            try {
                val request = ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                    BucloudEndpointURI.GetUnlockCommand(), params
                )
                handleResponse(responseHandler.handleResponse(request))
            } catch (e: NetworkError) {
                Logger.error(EngageUnlockCommandServiceEvent.UnlockCommandRequestFailure.value, this@EngageUnlockCommandService, e)
                throw e
            }
        }
    }

    /**
     * Decodes the same string twice: first as a generic response for isSuccess and statusMessage,
     * then as a full command only when isSuccess is true.
     */
    private fun handleResponse(response: String): UnlockCommand {
        try {
            val stratisResponse = ResponseDecoder().decodeResponse(response)
            if (stratisResponse.isSuccess) {
                val unlockCommand = EngageUnlockCommandDecoder().decodeResponse(response)

                Logger.info(EngageUnlockCommandServiceEvent.UnlockCommandRequestSuccess.value, this)

                return unlockCommand
            } else {
                val statusMessage = stratisResponse.statusMessage ?: "Invalid Response"
                val invalidResponseError = NetworkErrorInvalidResponse(statusMessage)
                Logger.error(EngageUnlockCommandServiceEvent.UnlockCommandRequestFailure.value, this, invalidResponseError)
                throw invalidResponseError
            }
        } catch (e: NetworkError) {
            Logger.error(EngageUnlockCommandServiceEvent.UnlockCommandRequestFailure.value, this, e)
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a decoding exception, becomes NetworkErrorUnknown, so
            // callers of sendRequest only ever see NetworkError types.
            val unknownError = NetworkErrorUnknown(e.localizedMessage ?: "Unknown Error")
            Logger.error(EngageUnlockCommandServiceEvent.UnlockCommandRequestFailure.value, this, unknownError)
            throw unknownError
        }
    }
}
