/*
 * Picks the log endpoint for an environment: DEV and SANDBOX go to the dev host, while TEST and
 * PROD go to the prod host.
 */
package com.zalsano.stratissdk.constants

class LoggingURL {

    fun getURLForServerEnvironment(serverEnvironment: ServerEnvironment): String = when (serverEnvironment) {
        ServerEnvironment.DEV, ServerEnvironment.SANDBOX -> "https://log.dev.vendor.example/log/sdk"
        ServerEnvironment.TEST, ServerEnvironment.PROD -> "https://log.prod.vendor.example/log/sdk"
    }
}
