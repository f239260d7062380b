/*
 * Holds the result of a config init, including whether cached data was used, and derives one
 * InitOutcome from its flags.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

public data class ConfigInitResult(
    public val initResponse: InitResponse,
    public val usedCachedData: Boolean,
    public val cacheTimestamp: Long?,
    public val mediationSettings: MediationSettings?,
    public val registeredAdUnits: AdUnitsRegistered?,
    public val isForcedHoldout: Boolean = false,
    public val didTimeout: Boolean = false,
    public val recoveredStrategyFromCache: Boolean = false,
) {
    public val outcome: InitOutcome
        get() =
            when {
                // Forced holdout takes precedence, so a holdout that also used cached data still
                // reports FORCE_HOLDOUT; didTimeout and recoveredStrategyFromCache never change
                // the outcome.
                isForcedHoldout -> InitOutcome.FORCE_HOLDOUT
                usedCachedData -> InitOutcome.CACHE
                else -> InitOutcome.FRESH
            }
}
