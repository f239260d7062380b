package com.garsavan.internal.backend

/**
 * Configuration for request timeouts.
 */
internal data class TimeoutConfig(
    val connectMs: Long = 6000,
    val socketMs: Long = 5000,
    val requestMs: Long = 10000
)
