/*
 * Holds one event's type, optional message and identifiers, empty by default.
 */
package com.zalsano.stratissdk.wavelynx.vendor.utilities

class MobileKeyServiceEventDelegate(
        var type: MobileKeyServiceEventType,
        var message: String?,
        var rIdentifiers: List<String?> = emptyList()
) {
}
