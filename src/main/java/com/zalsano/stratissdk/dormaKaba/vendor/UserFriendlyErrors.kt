/*
 * Maps numeric lock result codes to short messages a user can read; a code that is not listed
 * makes get return null, so callers need their own fallback.
 */
package com.zalsano.stratissdk.dormaKaba.vendor

/**
 * Many codes share one message: 128, 129 and 134 all give the new-pass text, while 255 alone gives
 * the generic retry text.
 */
val userFriendlyErrors = hashMapOf<Int, String>(
    113 to "Lock error, contact maintenance",
    117 to "Lock error, contact maintenance",
    122 to "Invalid mobile pass, contact staff",
    123 to "Invalid mobile pass, contact staff",
    127 to "Invalid mobile pass, contact staff",
    128 to "Retrieve new mobile pass, contact staff",
    129 to "Retrieve new mobile pass, contact staff",
    134 to "Retrieve new mobile pass, contact staff",
    135 to "Retrieve new mobile pass, contact staff",
    136 to "Retrieve new mobile pass, contact staff",
    137 to "Lock error, contact maintenance",
    141 to "Retrieve new mobile pass, contact staff",
    149 to "Retrieve new mobile pass, contact staff",
    150 to "Retrieve new mobile pass, contact staff",
    152 to "Invalid mobile pass, contact staff",
    154 to "Lock error, contact maintenance",
    178 to "Retrieve new mobile pass, contact staff",
    255 to "Unknown error, retry or contact staff",
)
