/*
 * Loads the property's locks from the backend. retrieveLocks posts the property id to the lock
 * endpoint on the IO dispatcher and hands the raw response to handleResponse. handleResponse
 * checks the generic status, decodes the lock collection, and attaches an Engage auth token to
 * every Engage lock when there is at least one. All failures are logged and thrown as NetworkError
 * types, and the caller gets no null fallback.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorInvalidResponse
import com.zalsano.stratissdk.error.NetworkErrorUnknown
import com.zalsano.stratissdk.logger.Logger
import com.zalsano.stratissdk.logger.logEvents.LockServiceEvent
import com.zalsano.stratissdk.model.lock.StratisLockCollection
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.ResponseDecoder
import com.zalsano.stratissdk.network.decoding.StratisLockDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class LockService {

    /**
     * One response handler per service instance, used for every lock request.
     */
    private val responseHandler = ResponseHandler()

    // Calls the lock request and handles the response
    internal suspend fun retrieveLocks(): StratisLockCollection {
        Logger.info(LockServiceEvent.Started.value, this)
        val params: HashMap<String, Any?> = HashMap()
        params["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        return withContext(Dispatchers.IO) {
            try {
                val request = ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                    BucloudEndpointURI.GetLocks(), params
                )
                // Runs inside the IO context, so the decoding and token fetch in handleResponse
                // also run there.
                handleResponse(responseHandler.handleResponse(request))
            } catch (e: NetworkError) {
                throw e
            }
        }
    }

    // Decodes the response and converts it to a lock collection
    private fun handleResponse(response: String): StratisLockCollection {
        try {
            val stratisResponse = ResponseDecoder().decodeResponse(response)
            if (stratisResponse.isSuccess) {
                val lockCollection = StratisLockDecoder().decodeResponse(response)
                Logger.info(LockServiceEvent.Success.value, this)
                // Each engageLock gets the Engage auth token, which is retrieved
                // and then set for each engageLock returned
                if (lockCollection.engageLocks().isNotEmpty() ) {

                    // runBlocking is used because handleResponse is not a suspend function, so the
                    // current IO thread waits until the token fetch finishes.
                    runBlocking {
                        // An exception from the token fetch reaches the outer catches, so a token
                        // failure fails the whole lock retrieval.
                        val authToken = ServiceProvider.engageAuthTokenService.getAuthToken()
                        // When no token is returned, the Engage locks keep whatever token decoding
                        // gave them, and the collection is still returned.
                        if (authToken != null) {

                            for (lock in lockCollection.engageLocks()) {
                                lock.authToken = authToken
                            }
                        }
                    }
                }

                return lockCollection
            } else {
                val statusMessage = stratisResponse.statusMessage ?: "Invalid Response"
                val invalidResponseError = NetworkErrorInvalidResponse(statusMessage)
                Logger.error(LockServiceEvent.Failure.value, this, invalidResponseError)
                throw invalidResponseError

            }
        } catch (e: NetworkError) {
            Logger.error(LockServiceEvent.Failure.value, this, e)
            throw e
        } catch (e: Exception) {
            // Other exceptions, such as a decoding error, are wrapped with their message or, if
            // that is null, a fixed fallback text.
            val unknownError = NetworkErrorUnknown(e.localizedMessage ?: "Unknown Error")
            Logger.error(LockServiceEvent.Failure.value, this, unknownError)
            throw unknownError
        }
    }
}
