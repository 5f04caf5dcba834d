package com.zalsano.stratissdk.service.discovery

/**
 * Tracks the progress of a Legic discovery.
 */
internal enum class LegicDiscoveryState {
    NOT_STARTED, IN_PROGRESS, SUCCEEDED, FAILED
}
