package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Waits for the first matching event on [showFlow] and marks the ad as showing on
 * [FullscreenAdapter.isAdShowingFlow], then waits for the next matching event and
 * marks the ad as no longer showing.
 */
internal class FullscreenAdapterImplEmitShowingStateClosure(
    private val showFlow: Flow<ShowEvent>
) : suspend (CoroutineScope) -> Unit {

    /**
     * The two waits run in order on the same flow, so the false emission can only follow the true
     * one; firstOrNull also returns when the flow completes with no match.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A flow that ends without a success emits neither value, since the ad never showed.
        showFlow.firstOrNull(FullscreenAdapterImplIsSuccessEventClosure()) ?: return
        FullscreenAdapter.isAdShowingFlow.emit(true)
        showFlow.firstOrNull(FullscreenAdapterImplIsHiddenEventClosure())
        FullscreenAdapter.isAdShowingFlow.emit(false)
    }
}
