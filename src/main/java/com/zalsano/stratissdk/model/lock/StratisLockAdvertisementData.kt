package com.zalsano.stratissdk.model.lock

/**
 * The StratisLockAdvertisementData class contains the advertisement data parsed by the scanner, this data is used by the activation service
 *
 * @property serialNumber The serial number of the lock
 * @property securityVersion The security identifier designated by a single byte
 */
class StratisLockAdvertisementData (val serialNumber: String,val securityVersion:Byte)
