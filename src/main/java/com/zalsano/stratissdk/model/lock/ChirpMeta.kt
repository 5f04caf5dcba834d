/*
 * Settings for one lock, reached through ChirpLock.meta, along with its beacons.
 */
package com.zalsano.stratissdk.model.lock

class ChirpMeta(
    var reservationOnly: Boolean,
    var chirpPropertyId: String,
    var accessTimeout: Int,
    var imageUrl: String,
    var staffOnly: Boolean,
    var beacons: Collection<ChirpBeacon>
)
