/*
 * Parks a cancellable continuation in a shared atomic slot and suspends until it is resumed,
 * either by another holder of the slot or by a watcher coroutine that sees the ad's invalidation
 * count change; cancellation empties the slot.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Suspends until the continuation parked in [continuationSlot] is resumed, or until the
 * invalidation count of the parked [loadedAd] moves off its baseline, which resumes the wait
 * so the cycle restarts.
 */
internal class ContinuousLoadingStrategyAwaitAdShownOrInvalidatedClosure(
    private val continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
    private val loadedAd: ContinuousLoadingStrategy.LoadedAd,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var watcher: Job? = null
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                continuationSlot.set(continuation)
                continuation.invokeOnCancellation { continuationSlot.set(null) }
                watcher = scope.launch {
                    // Suspends until the count differs from the baseline; for example, with
                    // baseline 2 and emissions 2, 2, 3, it returns at 3.
                    loadedAd.ad.invalidationCount.first { it != loadedAd.invalidationBaseline }
                    GarsavanLogger.warn(
                        "ContinuousLoadingStrategy",
                        "Parked ${loadedAd.ad.adUnitId} invalidated by the mediation SDK, restarting cycle"
                    )
                    // getAndSet(null) takes the continuation out of the slot before resuming it;
                    // if the slot is already empty, nothing is resumed.
                    continuationSlot.getAndSet(null)?.resume(Unit)
                }
            }
        } finally {
            // Runs however the wait ends, whether by resumption, cancellation or exception, so the
            // watcher does not outlive this call.
            watcher?.cancel()
        }
    }
}
