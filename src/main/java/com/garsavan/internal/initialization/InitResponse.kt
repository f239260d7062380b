package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

/**
 * The user group that config init resolved. Whether it came from the cache, and the cache's timestamp,
 * are not kept here: ConfigInitResult carries them.
 */
public sealed class InitResponse(public val userGroup: GarsavanUserGroup) {
    /**
     * usedCachedData and cacheTimestamp are plain parameters, not properties, so their values are
     * dropped after construction.
     */
    public class Holdout(usedCachedData: Boolean, cacheTimestamp: Long?) : InitResponse(GarsavanUserGroup.HOLDOUT)

    public class Trial(usedCachedData: Boolean, cacheTimestamp: Long?) : InitResponse(GarsavanUserGroup.TRIAL)
}
