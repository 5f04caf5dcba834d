/*
 * Network error for an unauthorized user, mapped to USER_UNAUTHORIZED with fixed text.
 */
package com.zalsano.stratissdk.error

class NetworkErrorUnauthorized(message: String) : NetworkError(message)
