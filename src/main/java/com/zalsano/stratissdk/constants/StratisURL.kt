/*
 * Builds full API URLs by joining an environment's base host with an endpoint path, and holds the
 * WaveLynx device paths and base URL.
 */
package com.zalsano.stratissdk.constants

import java.net.MalformedURLException
import java.net.URL

val WaveLynxRegisterUri = "/device/register"
val WaveLynxRefreshUri = "/device/refresh"
/**
 * A mutable top-level var, so any code can repoint WaveLynx requests at runtime.
 */
var WaveLynxBaseUrl = "https://nyx.galvavel.com"

private fun bucloudURIForServerEnvironment(serverEnvironment: ServerEnvironment): BucloudURI {
    return when (serverEnvironment) {
        ServerEnvironment.DEV -> BucloudURI.DEV
        ServerEnvironment.SANDBOX -> BucloudURI.SANDBOX
        ServerEnvironment.TEST -> BucloudURI.TEST
        ServerEnvironment.PROD -> BucloudURI.PROD
    }
}

@Throws(MalformedURLException::class)
fun constructURLForServerEnvironment(
    serverEnvironment: ServerEnvironment,
    endpoint: BucloudEndpointURI,
): URL {
    val fullUrl = bucloudURIForServerEnvironment(serverEnvironment).uri + endpoint.uri
    return URL(fullUrl)
}
