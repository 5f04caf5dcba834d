package com.zalsano.stratissdk.service.discovery

/**
 * Tracks the progress of a Legic setup.
 */
internal enum class LegicSetupState {
    NOT_STARTED, IN_PROGRESS, SUCCEEDED, FAILED
}
