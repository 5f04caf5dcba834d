// Stand-in for the LEGIC mobile SDK's value types (the SDK is served by no registry): a plain
// stand-in that lets the project's code run.
package com.legic.mobile.sdk.api.types

enum class RfInterface { BLE }

enum class LcMessageMode { ENCRYPTED_MACED_FILE_KEYS }

enum class LegicNeonFileDefaultMode { LC_PROJECT_DEFAULT }

enum class LegicMobileSdkFileAddressingMode { LC_MOBILE_APP_ID, LC_PROJECT_ADDRESSING }

/** The outcome of a backend request. */
data class LegicMobileSdkStatus(val isSuccess: Boolean, val error: String?, val reason: String?)

/** A neon file deployed to this device by the backend, known by its display name. */
data class LegicNeonFile(val displayName: String)

/** A part of a neon file that a reader reads or writes. */
data class LegicNeonSubFile(val name: String)
