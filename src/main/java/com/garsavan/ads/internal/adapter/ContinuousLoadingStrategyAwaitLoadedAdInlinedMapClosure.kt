/*
 * Wraps a signal flow so that each signal triggers a fresh lookup of the strategy's loaded ad for
 * one format, and emits that ad, or null, downstream.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream signal to the currently loaded ad for [adFormatType]. */
internal class ContinuousLoadingStrategyAwaitLoadedAdInlinedMapClosure(
    private val signal: Flow<Unit>,
    private val strategy: ContinuousLoadingStrategy,
    private val adFormatType: GarsavanAdFormatType,
) : Flow<FullscreenAd?> {
    override suspend fun collect(collector: FlowCollector<FullscreenAd?>) {
        signal.collect {
            // The lookup runs on every signal rather than once, so each emission reflects the
            // current state.
            val ad = strategy.getLoadedAd(adFormatType)
            collector.emit(ad)
        }
    }
}
