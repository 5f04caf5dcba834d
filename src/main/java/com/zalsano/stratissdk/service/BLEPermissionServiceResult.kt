package com.zalsano.stratissdk.service

/**
 * Readiness outcome; every value but OK names the first failed check.
 */
enum class BLEPermissionServiceResult {
  OK, ACCESS_COARSE_LOCATION_NEEDED, ACCESS_FINE_LOCATION, BLE_RADIO_OFF, GPS_RADIO_OFF
}
