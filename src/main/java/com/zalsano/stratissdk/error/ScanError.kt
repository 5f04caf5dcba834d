/*
 * Discovery error for a failed scan, mapped to BLUETOOTH_SCAN_FAILED.
 */
package com.zalsano.stratissdk.error

internal class ScanError(message: String) : DeviceDiscoveryServiceError(message)
