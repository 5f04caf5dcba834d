/*
 * Checks, in a fixed order, whether the device is ready for Bluetooth LE use, and returns the
 * first problem found. GPS provider state is tested first, then coarse and fine location
 * permissions, then the Bluetooth radio, using an adapter fetched lazily from the system service.
 */
package com.zalsano.stratissdk.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

class BLEPermissionService(private val context: Context) {

  /**
   * @return true if the bluetooth radio is disabled.
   */
  private fun isDisabled(bluetoothAdapter: BluetoothAdapter): Boolean {
    return !bluetoothAdapter.isEnabled
  }

  /**
   * Fetched on first access without synchronization; null when the system reports no Bluetooth
   * adapter.
   */
  private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    bluetoothManager.adapter
  }

  internal fun blueToothPermissionGranted(): BLEPermissionServiceResult {
    // If the location service throws, the GPS check is skipped rather than failing the whole call.
    try {
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      if (!isEnabled) return BLEPermissionServiceResult.GPS_RADIO_OFF
    } catch (t: Exception) {
      // GPS state unavailable; continue with the permission checks.
    }

    val coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
      return BLEPermissionServiceResult.ACCESS_COARSE_LOCATION_NEEDED
    }

    val fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
      return BLEPermissionServiceResult.ACCESS_FINE_LOCATION
    }

    // A null adapter falls through to OK, so a device without Bluetooth is never reported as radio
    // off.
    if (bluetoothAdapter != null && bluetoothAdapter?.takeIf(::isDisabled) != null) {
      return BLEPermissionServiceResult.BLE_RADIO_OFF
    }

    return BLEPermissionServiceResult.OK
  }

}
