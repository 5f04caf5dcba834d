package com.zalsano.stratissdk.service.discovery

/**
 * Private to this file; tracks the progress of a Legic setup.
 */
private enum class LegicSetupState {
    NOT_STARTED, IN_PROGRESS, SUCCEEDED, FAILED
}
