package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

/**
 * The user group that config init resolved, and whether it came from the cache (with the cache's
 * timestamp).
 */
public sealed class InitResponse(public val userGroup: GarsavanUserGroup) {
    public abstract val usedCachedData: Boolean
    public abstract val cacheTimestamp: Long?

    public data class Holdout(
        override val usedCachedData: Boolean,
        override val cacheTimestamp: Long?,
    ) : InitResponse(GarsavanUserGroup.HOLDOUT)

    public data class Trial(
        override val usedCachedData: Boolean,
        override val cacheTimestamp: Long?,
    ) : InitResponse(GarsavanUserGroup.TRIAL)
}
