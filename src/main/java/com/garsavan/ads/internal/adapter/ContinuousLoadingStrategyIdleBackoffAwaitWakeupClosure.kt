package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** Waits until the wakeup count moves off [observedWakeupCount] and returns the new count. */
internal class ContinuousLoadingStrategyIdleBackoffAwaitWakeupClosure(
    private val strategy: ContinuousLoadingStrategy,
    private val observedWakeupCount: Int,
) : suspend (CoroutineScope) -> Int {
    /**
     * Suspends until the first emitted count differs from the observed one; an equal current value
     * alone never returns.
     */
    override suspend fun invoke(scope: CoroutineScope): Int =
        strategy.wakeupUpdates.first { it != observedWakeupCount }
}
