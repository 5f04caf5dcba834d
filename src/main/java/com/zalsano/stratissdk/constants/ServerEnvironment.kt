/*
 * The four server environments, which StratisURL and LoggingURL map to API and log hosts.
 */
package com.zalsano.stratissdk.constants

enum class ServerEnvironment(internal val value: Long) {
    DEV(0),
    SANDBOX(1),
    TEST(2),
    PROD(3)
}
