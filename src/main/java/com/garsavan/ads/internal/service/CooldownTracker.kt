package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks cooldown times for different ad format types to prevent rapid fail retries.
 * Thread-safe implementation using ConcurrentHashMap.
 * 
 * Uses System.currentTimeMillis() for timing.
 */
class CooldownTracker {
    private val lastCooldownAttemptTimes = ConcurrentHashMap<GarsavanAdFormatType, Long>()
    
    /**
     * Checks if a cooldown is currently active for the specified ad format type.
     * 
     * @param adFormatType The ad format type to check
     * @param cooldownSeconds The cooldown duration in seconds
     * @return true if cooldown is active, false otherwise
     */
    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        // A cooldown of zero or less turns the check off, even for formats with a recorded
        // attempt.
        if (cooldownSeconds <= 0) {
            return false // No cooldown configured
        }
        
        val lastCooldownTime = lastCooldownAttemptTimes[adFormatType] ?: return false
        // This reads the wall clock, so changing the device clock can make a cooldown end early or
        // last longer.
        val elapsedTimeInSeconds = (System.currentTimeMillis() - lastCooldownTime) / 1000
        // The elapsed time is cut down to whole seconds, so with a 5-second cooldown the format
        // stays blocked until 5000 ms have passed.
        return elapsedTimeInSeconds < cooldownSeconds
    }

    
    /**
     * Records that a cooldown attempt is starting for the specified ad format type.
     * 
     * @param adFormatType The ad format type to start cooldown for
     */
    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        // A new record replaces the old one, so the cooldown counts from the most recent attempt
        // only.
        lastCooldownAttemptTimes[adFormatType] = System.currentTimeMillis()
    }
    
    /**
     * Resets the cooldown tracking for the specified ad format type.
     * 
     * @param adFormatType The ad format type to reset
     */
    fun reset(adFormatType: GarsavanAdFormatType) {
        lastCooldownAttemptTimes.remove(adFormatType)
    }
}
