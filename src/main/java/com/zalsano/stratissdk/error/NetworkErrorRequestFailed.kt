/*
 * Network error for a failed request, also grouped under SERVER_ERROR.
 */
package com.zalsano.stratissdk.error

class NetworkErrorRequestFailed(message: String) : NetworkError(message)
