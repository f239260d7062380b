package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.StateFlow

/**
 * Source of the current config state; members read null until an init has resolved one.
 */
internal interface ConfigRepository {
    /**
     * Null means no strategy is currently held.
     */
    public val strategy: Strategy?
    public val strategyUpdates: StateFlow<Int>
    /**
     * Null when the last init supplied no mediation settings.
     */
    public val mediationSettings: MediationSettings?
    public val registeredAdUnits: AdUnitsRegistered?
    public val requestId: String?
    public val isHoldout: Boolean

    /** How the last init resolved. */
    public val initOutcome: InitOutcome?

    public suspend fun init(): ConfigInitResult

    /**
     * Suspends, so it must be called from a coroutine.
     */
    public suspend fun refreshCache()

    /**
     * Both limits are in milliseconds and shared by every implementation.
     */
    public companion object {
        /** Timeout for the first init, in milliseconds. */
        public const val FIRST_INIT_TIMEOUT_MS: Long = 5000L

        /** Minimum time between strategy refreshes, in milliseconds (2 minutes). */
        public const val STRATEGY_REFRESH_COOLDOWN_MS: Long = 120000L
    }
}
