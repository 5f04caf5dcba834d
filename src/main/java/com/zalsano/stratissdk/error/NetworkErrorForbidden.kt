/*
 * Network error for a forbidden request, mapped to FORBIDDEN with fixed text.
 */
package com.zalsano.stratissdk.error

class NetworkErrorForbidden(message: String) : NetworkError(message)
