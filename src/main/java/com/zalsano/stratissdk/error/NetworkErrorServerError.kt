/*
 * Network error for a failure on the server side, grouped under SERVER_ERROR.
 */
package com.zalsano.stratissdk.error

class NetworkErrorServerError(message: String) : NetworkError(message)
