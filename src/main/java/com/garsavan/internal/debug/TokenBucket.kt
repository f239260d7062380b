package com.garsavan.internal.debug

/**
 * Thread-safe token bucket: holds up to [capacity] tokens, refilled at [refillPerSecond].
 */
internal class TokenBucket(
    private val capacity: Int,
    private val refillPerSecond: Double,
) {
    /**
     * The bucket starts full, so up to capacity calls succeed at once.
     */
    private var tokens = capacity.toDouble()
    private var lastRefill = System.nanoTime()

    @Synchronized
    fun tryAcquire(): Boolean {
        val now = System.nanoTime()
        // Elapsed nanoseconds become tokens, capped at capacity; for example 0.5 s at 2 per second
        // adds one token.
        tokens = minOf(capacity.toDouble(), tokens + (now - lastRefill) / 1e9 * refillPerSecond)
        lastRefill = now
        if (tokens < 1.0) return false
        tokens -= 1.0
        return true
    }
}
