package com.garsavan.internal.backend

/**
 * Request policy.
 * - requestTimeoutMs: when to timeout the request
 * - socketTimeoutMs: socket read timeout
 * - maxRetries: retry count
 */
internal data class RequestPolicy(
    val requestTimeoutMs: Long,
    val socketTimeoutMs: Long,
    val maxRetries: Int
)
