package com.garsavan.ads.internal.service

/**
 * Manages exponential backoff with a maximum limit.
 * 
 * This class handles the common pattern of starting with no backoff,
 * then applying exponentially increasing delays up to a maximum.
 * 
 * @param maxBackoffMs The maximum backoff delay in milliseconds
 * @param skipInitialZero If true, skip the initial 0ms delay and start with FIRST_BACKOFF_MS
 */
class BackoffManager(
    private val maxBackoffMs: Long = MAX_BACKOFF_MS,
    private val skipInitialZero: Boolean = false
) {
    
    companion object {
        const val FIRST_BACKOFF_MS = 2000L  // 2 seconds
        const val MAX_BACKOFF_MS = 64000L   // 64 seconds
    }
    
    private val initialBackoffMs: Long = if (skipInitialZero) FIRST_BACKOFF_MS else 0L
    private var currentBackoffMs: Long = initialBackoffMs
    
    /**
     * Gets the current backoff delay and updates it for the next call.
     * 
     * @return The backoff delay in milliseconds to wait before the next attempt
     */
    fun getNextBackoffMillis(): Long {
        // The value handed back is the delay before this attempt; only the next call gets the
        // doubled value.
        val delayMs = currentBackoffMs
        
        // Set up next backoff for the next attempt
        currentBackoffMs = if (currentBackoffMs == 0L) {
            FIRST_BACKOFF_MS
        } else {
            // If maxBackoffMs is below FIRST_BACKOFF_MS, the second delay is still
            // FIRST_BACKOFF_MS; the cap only applies after that.
            minOf(currentBackoffMs * 2, maxBackoffMs)
        }
        
        return delayMs
    }
    
    /**
     * Resets the backoff to its initial state.
     */
    fun reset() {
        currentBackoffMs = initialBackoffMs
    }
}
