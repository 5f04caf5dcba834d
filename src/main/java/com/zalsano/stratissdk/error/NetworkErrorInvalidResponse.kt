/*
 * Network error for an invalid response, grouped under SERVER_ERROR by the aggregator.
 */
package com.zalsano.stratissdk.error

class NetworkErrorInvalidResponse(message: String) : NetworkError(message)
