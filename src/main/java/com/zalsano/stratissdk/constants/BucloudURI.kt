/*
 * Base host per environment, with no trailing slash, so endpoint paths beginning with a slash
 * append directly.
 */
package com.zalsano.stratissdk.constants

internal enum class BucloudURI(val uri: String) {
    PROD("https://api.bc.prod.vendor.example"),
    TEST("https://api.bc.test.vendor.example"),
    DEV("https://api.bc.dev.vendor.example"),
    SANDBOX("https://api.bc.sandbox.vendor.example")
}
