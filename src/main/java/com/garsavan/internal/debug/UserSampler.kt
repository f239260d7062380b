package com.garsavan.internal.debug

/**
 * Picks a stable share of users for remote debug logging: the same user id gets the same answer
 * on every launch.
 */
internal object UserSampler {
    fun isSampled(userId: String?, percent: Int): Boolean {
        if (userId.isNullOrEmpty() || percent <= 0) return false
        // floorMod keeps negative hash codes in 0..99; a percent of 100 or more samples every user
        // with an id.
        return Math.floorMod(userId.hashCode(), 100) < percent
    }
}
