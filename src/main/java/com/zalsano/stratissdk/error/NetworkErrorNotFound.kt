/*
 * Network error for a missing resource, mapped to NOT_FOUND with its message discarded.
 */
package com.zalsano.stratissdk.error

class NetworkErrorNotFound(message: String) : NetworkError(message)
