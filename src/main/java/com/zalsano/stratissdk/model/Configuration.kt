package com.zalsano.stratissdk.model

import com.zalsano.stratissdk.constants.ServerEnvironment

/**
 * Passed as a parameter to [StratisSdk.initialize] to configure a [StratisSdk]
 *
 * @property[serverEnvironment] Specify a [ServerEnvironment] to be used by the SDK.
 * @property[accessToken] Specify a valid [String] access token.
 * @property[remoteLoggingEnabled] If enabled, the SDK will continuously send logs remotely using default Environment.
 * @property[loggingMetadata] Add metadata to be added to logs, ie userID, phone number, etc.
 * @property[propertyID] Specify an ID to use for retrieving a property's locks.
 */
class Configuration(
    val serverEnvironment: ServerEnvironment,
    val accessToken: String,
    val remoteLoggingEnabled: Boolean,
    val loggingMetadata: Map<String, Any>,
    val propertyID: String
)
