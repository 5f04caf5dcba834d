package com.zalsano.stratissdk.service.discovery

/**
 * Private to this file; tracks the progress of a Legic discovery.
 */
private enum class LegicDiscoveryState {
    NOT_STARTED, IN_PROGRESS, SUCCEEDED, FAILED
}
