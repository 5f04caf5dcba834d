/*
 * Outcomes of a lock session with numeric codes: 0 means success, and 249 to 255 are failures.
 */
package com.zalsano.stratissdk.error

enum class EngageErrorState(internal val value: Int) {
  NoError(0),
  NakError(249),
  Timeout(250),
  AuthenticationFailed(251),
  DataTransferFailed(252),
  MissingCrc(253),
  CrcError(254),
  ProtocolError(255),
}
