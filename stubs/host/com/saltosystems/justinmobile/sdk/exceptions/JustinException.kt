// Stand-in for the Salto JustIN mobile SDK's exception (the SDK is served by no registry): a plain
// stand-in that lets the project's code run.
package com.saltosystems.justinmobile.sdk.exceptions

class JustinException(message: String) : Exception(message)
