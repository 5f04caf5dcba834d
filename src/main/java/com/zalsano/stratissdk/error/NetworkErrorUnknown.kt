/*
 * Network error with no branch of its own; the aggregator's else branch returns UNKNOWN for it.
 */
package com.zalsano.stratissdk.error

class NetworkErrorUnknown(message: String) : NetworkError(message)
