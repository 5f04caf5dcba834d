// Stand-in for the LEGIC mobile SDK's exception (the SDK is served by no registry): a plain
// stand-in that lets the project's code run.
package com.legic.mobile.sdk.api.exception

class LegicMobileSdkException(message: String) : Exception(message)
