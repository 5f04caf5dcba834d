/*
 * Discovery error for the vendor lock discovery step, mapped to its own discovery-failed code.
 */
package com.zalsano.stratissdk.error

internal class DormaKabaDiscoveryError(message: String): DeviceDiscoveryServiceError(message)
