/*
 * Turns internal exception types into the public StratisError returned to SDK callers, with one
 * overload for each error family: network, discovery and activation. Each overload is a when over
 * the runtime type, so the first branch that matches wins and any class not listed falls to
 * UNKNOWN.
 */
package com.zalsano.stratissdk.error

class ErrorAggregator {

  /**
   * Four failure kinds are grouped under SERVER_ERROR and their messages are dropped, so
   * NetworkErrorServerError("500") yields only the fixed server text; NetworkErrorUnknown and a
   * plain NetworkError reach the else branch.
   */
  internal fun mapToPublicError(error: NetworkError): StratisError =
    when (error) {
      is NetworkErrorUnauthorized ->
        StratisError(StratisErrorCode.USER_UNAUTHORIZED, "The user is not authorized.")
      is NetworkErrorForbidden ->
        StratisError(StratisErrorCode.FORBIDDEN, "Access is forbidden.")
      is NetworkErrorInvalidResponse,
      is NetworkErrorRequestFailed,
      is NetworkErrorServerError,
      is NetworkErrorParseFailed ->
        StratisError(StratisErrorCode.SERVER_ERROR, "The server is not responding as expected.")
      is NetworkErrorNotFound ->
        StratisError(StratisErrorCode.NOT_FOUND, "The resource is not found.")
      else -> StratisError(StratisErrorCode.UNKNOWN, "An unknown network error has occurred.")
    }

  /**
   * Every branch names a final class, so the order of branches does not matter;
   * AccessFineLocationNotEnabledError and a bare BluetoothPermissionServiceError reach else and
   * become UNKNOWN.
   */
  internal fun mapToPublicError(error: DeviceDiscoveryServiceError): StratisError =
    when (error) {
      is ScanError ->
        StratisError(
          StratisErrorCode.BLUETOOTH_SCAN_FAILED,
          "The BLE discovery process has failed."
        )
      is BluetoothRadioPoweredOffError ->
        StratisError(
          StratisErrorCode.BLUETOOTH_POWERED_OFF,
          "The user has likely turned off their bluetooth."
        )
      is GPSRadioPoweredOffError ->
        StratisError(
          StratisErrorCode.GPS_RADIO_OFF,
          "The user has likely turned off their location services globally."
        )
      is AccessCoarseLocationNotEnabledError ->
        StratisError(
          StratisErrorCode.BLUETOOTH_PERMISSIONS_REQUIRED,
          "The user needs to give the app bluetooth permissions."
        )
      is DormaKabaDiscoveryError ->
        StratisError(
          StratisErrorCode.DORMAKABA_DISCOVERY_FAILED,
          "The DormaKaba discovery process has failed."
        )
      else -> StratisError(StratisErrorCode.UNKNOWN, "An unknown discovery error has occurred.")
    }

  /**
   * Only ActivationFailed, BleConnectionFailed and DeviceNotDiscovered pass their own message
   * through; DeactivationFailed reaches else and becomes UNKNOWN.
   */
  internal fun mapToPublicError(error: DeviceActivationServiceError): StratisError =
    when (error) {
      is ActivationFailed,
      is BleConnectionFailed ->
        StratisError(StratisErrorCode.DEVICE_ACTIVATION_FAILED, error.message)
      is DeviceNotDiscovered ->
        StratisError(StratisErrorCode.DEVICE_DISCOVERY_REQUIRED, error.message)
      is UnsupportedDevice ->
        StratisError(
          StratisErrorCode.DEVICE_ACTIVATION_UNSUPPORTED,
          "The device type cannot be activated."
        )
      is BleConnectionTimedOut ->
        StratisError(
          StratisErrorCode.BLUETOOTH_CONNECTION_TIMEOUT,
          "The device has likely gone out of range."
        )
      else -> StratisError(StratisErrorCode.UNKNOWN, "An unknown activation error has occurred.")
    }
}
