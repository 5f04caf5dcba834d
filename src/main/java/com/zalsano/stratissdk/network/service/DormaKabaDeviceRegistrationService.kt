/*
 * Sends Dorma|Kaba device requests to the backend: register, unregister, fetch a registration
 * token and create a mobile key. Each request is a POST body holding device_uuid and property_id,
 * built by the shared request builder and run on the IO dispatcher. The raw response string goes
 * through ResponseHandler and then through one of two private checkers. Each checker first decodes
 * a generic response to confirm success, then either decodes a string result or checks an empty
 * payload. Failures surface as NetworkError subclasses.
 */
package com.zalsano.stratissdk.network.service

import com.zalsano.stratissdk.constants.BucloudEndpointURI
import com.zalsano.stratissdk.error.NetworkError
import com.zalsano.stratissdk.error.NetworkErrorInvalidResponse
import com.zalsano.stratissdk.error.NetworkErrorUnknown
import com.zalsano.stratissdk.network.ResponseHandler
import com.zalsano.stratissdk.network.decoding.DormaKabaDeviceRegistrationResponseDecoder
import com.zalsano.stratissdk.network.decoding.ResponseDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DormaKabaDeviceRegistrationService {
    private val responseHandler = ResponseHandler()

    /**
     * Register a Dorma|Kaba device with the backend
     */
    @Throws(NetworkError::class)
    internal suspend fun registerDormaKabaDevice(deviceUUID: String): String {
        val requestBody = HashMap<String, Any>()
        requestBody["device_uuid"] = deviceUUID
        // The property ID is read from the shared request builder each time this is called, not
        // stored by the service.
        requestBody["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        // The network round trip runs on Dispatchers.IO, and the suspended caller resumes with the
        // decoded string.
        return withContext(Dispatchers.IO) {
            try {
                handleResponse(
                    responseHandler.handleResponse(
                        ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                            BucloudEndpointURI.DormaKabaRegister(),
                            requestBody
                        )
                    )
                )
            } catch (networkError: NetworkError) {
                // Only NetworkError is caught, and it is rethrown unchanged; other exceptions from
                // request building or ResponseHandler are not wrapped here.
                throw networkError
            }
        }
    }

    /**
     * Unregister a Dorma|Kaba device from the backend
     */
    @Throws(NetworkError::class)
    internal suspend fun unregisterDormaKabaDevice(deviceUUID: String, propertyID: String) {
        val requestBody = HashMap<String, Any>()
        requestBody["device_uuid"] = deviceUUID
        // The caller supplies the property ID here instead of it being read from the request
        // builder.
        requestBody["property_id"] = propertyID
        return withContext(Dispatchers.IO) {
            try {
                // Only success is checked here; nothing is returned to the caller.
                handleEmptyResponse(
                    responseHandler.handleResponse(
                        ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                            BucloudEndpointURI.DormaKabaUnregister(),
                            requestBody
                        )
                    )
                )
            } catch (networkError: NetworkError) {
                throw networkError
            }
        }
    }

    /**
     * Get a registration token for a Dorma|Kaba device from the backend.
     */
    @Throws(NetworkError::class)
    internal suspend fun getRegistrationToken(deviceUUID: String): String {
        val requestBody = HashMap<String, Any>()
        requestBody["device_uuid"] = deviceUUID
        requestBody["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        return withContext(Dispatchers.IO) {
            try {
                handleResponse(
                    responseHandler.handleResponse(
                        ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                            BucloudEndpointURI.DormaKabaToken(),
                            requestBody
                        )
                    )
                )
            } catch (networkError: NetworkError) {
                throw networkError
            }
        }
    }

    /**
     * Create a mobile key for a Dorma|Kaba device with the backend
     */
    @Throws(NetworkError::class)
    internal suspend fun createMobileKey(deviceUUID: String) {
        val requestBody = HashMap<String, Any>()
        requestBody["device_uuid"] = deviceUUID
        requestBody["property_id"] = ServiceProvider.shared.requestBuilder.propertyID
        return withContext(Dispatchers.IO) {
            try {
                // The result is validated and then discarded, so the caller learns only whether
                // the call threw.
                handleEmptyResponse(
                    responseHandler.handleResponse(
                        ServiceProvider.shared.requestBuilder.buildPostRequestForEndpoint(
                            BucloudEndpointURI.DormaKabaCreateMobileKey(),
                            requestBody
                        )
                    )
                )
            } catch (networkError: NetworkError) {
                throw networkError
            }
        }
    }

    /**
     * Decodes the same body twice: first generically to read isSuccess and statusMessage, then
     * with the registration decoder to get the string. For example, a body with isSuccess false
     * and no statusMessage throws NetworkErrorInvalidResponse("Invalid Response").
     */
    @Throws(NetworkError::class)
    private fun handleResponse(response: String): String {
        try {
            val genericResponse = ResponseDecoder().decodeResponse(response)

            if (!genericResponse.isSuccess) {
                throw NetworkErrorInvalidResponse(genericResponse.statusMessage ?: "Invalid Response")
            }

            return DormaKabaDeviceRegistrationResponseDecoder().decodeResponse(response)
        } catch (networkError: NetworkError) {
            // NetworkError is caught first so that it is rethrown as is and is not rewrapped by
            // the Exception branch below.
            throw networkError
        } catch (error: Exception) {
            // Decoding or parsing failures become NetworkErrorUnknown with the exception's
            // localized message, or "Unknown Error" when that message is null.
            throw NetworkErrorUnknown(error.localizedMessage ?: "Unknown Error")
        }
    }

    /**
     * Runs the same success check as handleResponse, but the second decode only validates the
     * payload and its result is ignored.
     */
    @Throws(NetworkError::class)
    private fun handleEmptyResponse(response: String) {
        try {
            val genericResponse = ResponseDecoder().decodeResponse(response)

            if (!genericResponse.isSuccess) {
                throw NetworkErrorInvalidResponse(genericResponse.statusMessage ?: "Invalid Response")
            }

            DormaKabaDeviceRegistrationResponseDecoder().decodeEmptyResponse(response)
            return
        } catch (error: NetworkError) {
            throw error
        } catch (error: Exception) {
            throw NetworkErrorUnknown(error.localizedMessage ?: "Unknown Error")
        }
    }
}
