/*
 * Network error for a failed parse, grouped under SERVER_ERROR by the aggregator.
 */
package com.zalsano.stratissdk.error

class NetworkErrorParseFailed(message: String) : NetworkError(message)
