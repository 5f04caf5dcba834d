/*
 * A plain mutable holder for one beacon's fields, with timestamps kept as unparsed strings.
 */
package com.zalsano.stratissdk.model.lock

class ChirpBeacon(
    var major: Int,
    var minor: Int,
    var name: String,
    var accessPointId: String,
    var beaconId: String,
    var createdAt: String,
    var updatedAt: String,
    var uuid: String
)
