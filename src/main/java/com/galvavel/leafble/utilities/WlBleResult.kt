package com.galvavel.leafble.utilities

import android.bluetooth.BluetoothDevice

/**
 * A reader seen while scanning: rssi is the mean of its recent readings, rUid its UID from the
 * advertisement (see WlReader), null when it advertises none.
 */
class WlBleResult(val peripheral: BluetoothDevice, val rssi: Int, val rUid: ByteArray?)
