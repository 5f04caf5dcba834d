/*
 * Open root of the network errors, whose subclasses ErrorAggregator maps to public codes.
 */
package com.zalsano.stratissdk.error

open class NetworkError(message: String) : Exception(message)
