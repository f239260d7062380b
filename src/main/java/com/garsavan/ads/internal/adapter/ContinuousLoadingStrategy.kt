/*
 * Keeps a ready fullscreen ad for each started format by running two coroutines per format: a
 * fallback loop that loads one elected ad unit, and a high-CPM loop that walks the remaining units
 * as a cooldown-gated waterfall. startLoading creates a FormatState and both lazy jobs while
 * holding a lock on formatStates. Each loop reads the current strategy and publisher id, loads an
 * ad, stores it in FormatState, emits on the format's replaying signal flow, then suspends until
 * onAdShown resumes it or the ad is invalidated, and starts again. getLoadedAd and awaitLoadedAd
 * read the stored ads, preferring high CPM. Loops that have no units wait on wakeupUpdates,
 * bounded by their backoff.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Every per-format map is keyed by GarsavanAdFormatType, and the loop coroutines run in the given
 * scope, so cancelling that scope ends them.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor
) : LoadingStrategy {

    /**
     * Shared by the two loops of one format and by callers on other threads; adLoadIdRef is read
     * by both loops and replaced on each show.
     */
    private class FormatState(
        val adLoadIdRef: AtomicReference<String>,
        val fallbackJob: Job,
        val highCpmJob: Job
    ) {
        /**
         * Set by the fallback loop after a successful load and cleared once that ad is shown or
         * invalidated; volatile so getLoadedAd on another thread sees the current value.
         */
        @Volatile var loadedFallbackAd: FullscreenAd? = null
        @Volatile var loadedHighCpmAd: FullscreenAd? = null
        /**
         * Holds the fallback loop's suspended continuation; onAdShown takes it with
         * getAndSet(null), so only one caller can resume a given continuation.
         */
        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    // Returned by loadAdUnit: the ad plus its invalidation count captured before loading.
    internal data class LoadedAd(
        val ad: FullscreenAd,
        val invalidationBaseline: Int
    )

    /**
     * A single tracker for all formats, keyed by format; only the high CPM waterfall records
     * attempts and resets it.
     */
    private val cooldownTracker = CooldownTracker()
    /**
     * A present key means loading has started for that format; startLoading and stopLoading change
     * it only while synchronized on this map.
     */
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    /**
     * One replay-1 flow per started format, removed on stop; awaitLoadedAd throws when none is
     * present.
     */
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()
    /**
     * Last non-blank publisher id per format; stopLoading does not remove it, so a restarted
     * format keeps it.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()
    /**
     * Incremented only when a format receives its first publisher id; both loops add it to
     * strategyUpdates.value to form their observed wakeup count.
     */
    private val publisherIdUpdates = MutableStateFlow(0)

    // Re-emits on strategy refresh OR a new publisherAdUnitId (publisherIdUpdates).
    // Used by each loop to wake from an idle wait instead of polling. Backoff timeouts
    // are handled separately via withTimeoutOrNull — this signals "conditions changed".
    internal val wakeupUpdates: Flow<Int> = combine(
        configRepository.strategyUpdates,
        publisherIdUpdates,
        ContinuousLoadingStrategyWakeupUpdatesClosure()
    )

    /**
     * Idempotent per format. Example: a first call with a null id starts both loops, which idle if
     * there are no units. A second call with "abc" stores it, finds no earlier id, and bumps the
     * version so the loops wake. A later call with "xyz" replaces the id without a bump.
     */
    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?
        ) -> Unit,
        trackCooldownSkip: (adUnitId: String, adFormatType: String, requestId: String) -> Unit
    ) {
        /**
         * Blank ids count as absent, so "" or " " never overwrites a stored id.
         */
        val publisherId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        val shouldBumpPublisherVersion = synchronized(formatStates) {
            // Read before the write below, so it is true only when this format had no stored id
            // yet.
            val isFirstKnownId = publisherAdUnitIds[adFormatType] == null
            if (publisherId != null) {
                publisherAdUnitIds[adFormatType] = publisherId
            }
            val isNewPublisherId = isFirstKnownId && publisherId != null

            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
            } else {
                GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")
                // replay = 1 so an ad loaded before any awaitLoadedAd() subscriber is still seen.
                val isLoadedFlow = MutableSharedFlow<Unit>(replay = 1)
                adLoadedSignals[adFormatType] = isLoadedFlow

                val onAdLoaded: () -> Unit = { isLoadedFlow.tryEmit(Unit) }

                // One id shared by both loops; onAdShown replaces it so the next cycle loads under
                // a fresh id.
                val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())
                // Started lazily so that both jobs and the FormatState exist before either loop
                // runs; a loop that later finds no FormatState returns.
                val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                    runFallbackLoop(
                        adFormatType = adFormatType,
                        adLoadIdRef = adLoadIdRef,
                        trackAdSequentialCall = trackAdSequentialCall,
                        onAdLoaded = onAdLoaded
                    )
                }
                val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                    runHighCpmLoop(
                        adFormatType = adFormatType,
                        adLoadIdRef = adLoadIdRef,
                        trackAdSequentialCall = trackAdSequentialCall,
                        trackCooldownSkip = trackCooldownSkip,
                        onAdLoaded = onAdLoaded
                    )
                }
                formatStates[adFormatType] = FormatState(adLoadIdRef, fallbackJob, highCpmJob)
                // Both jobs start inside the lock, after the state is stored, so stopLoading can
                // always find and cancel them.
                fallbackJob.start()
                highCpmJob.start()
            }
            isNewPublisherId
        }

        // Bumped outside the lock so idle loops wake up for the new publisher id.
        if (shouldBumpPublisherVersion) {
            // An atomic increment; the state flow keeps only the latest value, so several quick
            // bumps may reach a waiting loop as one change.
            publisherIdUpdates.update { it + 1 }
        }
    }

    /**
     * Returns false for a format that was never started or has been stopped, and otherwise true if
     * either stored ad reports isReady.
     */
    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        return state.loadedHighCpmAd?.isReady == true ||
            state.loadedFallbackAd?.isReady == true
    }

    /**
     * A stored high CPM ad that is no longer ready is passed over, so the fallback ad can be
     * returned while a high CPM ad is still stored.
     */
    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // High CPM takes priority
        state.loadedHighCpmAd?.takeIf { it.isReady }?.let { return it }
        return state.loadedFallbackAd?.takeIf { it.isReady }
    }

    /**
     * Returns at once when an ad is already ready; otherwise it needs a signal flow, so it throws
     * if loading was never started or has been stopped.
     */
    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        getLoadedAd(adFormatType)?.let { return it }
        val signal = adLoadedSignals[adFormatType]
            ?: throw IllegalStateException("Loading not started for $adFormatType")
        // Because the flow replays its last emission, a load signalled before this call is still
        // delivered; first() suspends until the mapped value is non-null, and cancelling the
        // caller ends the wait.
        return ContinuousLoadingStrategyAwaitLoadedAdInlinedMapClosure(signal, this, adFormatType)
            .filterNotNull()
            .first()
    }

    /**
     * The new id is set before the loops are resumed, so their next cycle reads it. Both loops are
     * resumed whichever ad was shown, and a slot with no waiting loop is a no-op.
     */
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    /**
     * Holds the same lock as startLoading, so start and stop cannot interleave. The publisher id
     * and cooldown history are kept.
     */
    override fun stopLoading(adFormatType: GarsavanAdFormatType): Unit = synchronized(formatStates) {
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        adLoadedSignals.remove(adFormatType)
    }

    /**
     * Copies the keys first so the map is not iterated while stopLoading removes entries; each
     * stop takes the lock on its own.
     */
    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        formatStates.keys.toList().forEach { adFormatType ->
            stopLoading(adFormatType)
        }
    }

    /**
     * Fallback loop: load a fallback ad -> suspend -> on show or invalidation, restart.
     * If the load fails, the loop backs off before retrying.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?
        ) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // The backoff belongs to this loop only; the high CPM loop keeps its own.
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        while (true) {
            try {
                // Ends the loop once the owning scope is cancelled.
                if (!scope.isActive) return
                // Suspends while the device is offline, so no load is attempted without a
                // connection.
                connectivityMonitor.awaitConnected()
                val adLoadId = adLoadIdRef.get()
                // Captured before the strategy is read and passed to idle as the count this cycle
                // has seen.
                val observedWakeupCount = configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val adUnits = strategy?.configFor(adFormatType)?.adUnits.orEmpty()
                val requestId = strategy?.requestId.orEmpty()
                // The fallback is null only when the strategy has no units for this format and no
                // publisher id has been stored.
                var fallback = partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType]).fallback

                if (fallback == null) {
                    idle.idle(
                        "No fallback ad unit for $adFormatType (no strategy ad units, no publisher id), waiting",
                        observedWakeupCount
                    )
                    continue
                }
                idle.exitIdle()
                // Fallback loads always run with overrideBidFloor cleared; the copy leaves the
                // strategy's unit unchanged.
                if (fallback.overrideBidFloor != null) {
                    GarsavanLogger.info(
                        TAG,
                        "Skipping overrideBidFloor for fallback ${fallback.adUnitId} — not allowed for fallback loading"
                    )
                    fallback = fallback.copy(overrideBidFloor = null)
                }

                val loadedAd = loadAdUnit(
                    adUnit = fallback,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall
                )

                // Each consecutive failure takes the next backoff value; a success resets it
                // further down.
                if (loadedAd == null) {
                    // Load failed — back off before retrying
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                // If stopLoading removed the state during the load, the loop returns and the
                // loaded ad is not stored.
                formatStates[adFormatType]?.also { state ->
                    state.loadedFallbackAd = loadedAd.ad
                    backoff.reset()
                    // Emits on the replaying flow, releasing any awaitLoadedAd callers.
                    onAdLoaded()
                    GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")

                    // Suspends until onAdShown resumes the slot or the ad is invalidated;
                    // cancelling the job also ends this wait.
                    awaitAdShownOrInvalidated(
                        loadedAd,
                        state.fallbackShowContinuation
                    )
                    // Clear so getLoadedAd does not return this ad during the next cycle's load.
                    state.loadedFallbackAd = null
                    GarsavanLogger.info(TAG, "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
                } ?: return
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the loop instead of being logged and retried
                // by the catch below.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                // Any other failure is logged and backed off, then the loop rereads the
                // configuration and tries again.
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    /**
     * High CPM loop: cooldown waterfall through the high CPM units -> suspend -> on show
     * or invalidation, restart. If the entire waterfall returns null, the loop backs off
     * before retrying.
     */
    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?
        ) -> Unit,
        trackCooldownSkip: (adUnitId: String, adFormatType: String, requestId: String) -> Unit,
        onAdLoaded: () -> Unit
    ) {
        // Same cycle as the fallback loop, except that the load goes through runWaterfall and a
        // success also resets the cooldown.
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        while (true) {
            try {
                if (!scope.isActive) return
                connectivityMonitor.awaitConnected()
                val adLoadId = adLoadIdRef.get()
                val observedWakeupCount = configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val formatConfig = strategy?.configFor(adFormatType)
                val configuredAdUnits = formatConfig?.adUnits.orEmpty()
                val requestId = strategy?.requestId.orEmpty()
                // These are all units except the one elected as fallback, so a strategy with a
                // single unit leaves this list empty and this loop idles.
                val highCpmAdUnits = partitionAdUnits(configuredAdUnits, publisherAdUnitIds[adFormatType]).highCpm
                // The default applies when the format has no config or the config gives no
                // cooldown.
                val cooldownSeconds = formatConfig?.cooldownSeconds ?: Strategy.DEFAULT_COOLDOWN_SECONDS

                if (highCpmAdUnits.isEmpty()) {
                    idle.idle("No high CPM ad units for $adFormatType, waiting", observedWakeupCount)
                    continue
                }
                idle.exitIdle()

                val loadedAd = runWaterfall(
                    adUnits = highCpmAdUnits,
                    cooldownSeconds = cooldownSeconds,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                    trackCooldownSkip = trackCooldownSkip
                )

                if (loadedAd == null) {
                    // All units failed or were skipped — back off before retrying
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                formatStates[adFormatType]?.also { state ->
                    state.loadedHighCpmAd = loadedAd.ad
                    backoff.reset()
                    // Clears this format's cooldown after a success, so the next cycle's waterfall
                    // does not skip grouped units.
                    cooldownTracker.reset(adFormatType)
                    onAdLoaded()
                    // The log shows the override floor when one is set, and the base floor
                    // otherwise.
                    val bidFloorInfo = loadedAd.ad.overrideBidFloor?.let { "overrideBidFloor=$it" }
                        ?: "bidFloor=${loadedAd.ad.bidFloor}"
                    val adUnitId = loadedAd.ad.adUnitId
                    GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: $adUnitId ($bidFloorInfo), waiting for show")

                    awaitAdShownOrInvalidated(
                        loadedAd,
                        state.highCpmShowContinuation
                    )
                    // Clear so getLoadedAd does not return this ad during the next cycle's load.
                    state.loadedHighCpmAd = null
                    GarsavanLogger.info(TAG, "High CPM ad shown or invalidated for $adFormatType, restarting cycle")
                } ?: return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    /**
     * Walk through the ad units in order. First non-null load wins; returns null if all
     * fail or are skipped due to cooldown.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?
        ) -> Unit,
        trackCooldownSkip: (adUnitId: String, adFormatType: String, requestId: String) -> Unit
    ): LoadedAd? {
        // Units are tried in the given order. Example: A and C are in the cooldown group and B is
        // not; while isInCooldown is true, A and C are skipped and reported, and only B loads.
        // Units outside the group are always attempted.
        for ((index, adUnit) in adUnits.withIndex()) {
            val bidFloorInfo = adUnit.overrideBidFloor?.let { "overrideBidFloor=$it" }
                ?: "bidFloor=${adUnit.bidFloor}"
            val adUnitId = adUnit.adUnitId
            val total = adUnits.size
            GarsavanLogger.info(TAG, "Waterfall step ${index + 1}/$total for $adFormatType: $adUnitId ($bidFloorInfo)")
            // Only apply cooldown skipping for units that participate in cooldown grouping
            if (adUnit.inCooldownGroup && cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                trackCooldownSkip(adUnit.adUnitId, adFormatType.name, requestId)
                continue
            }
            // The attempt is recorded before loading, so it counts whether or not the load
            // succeeds.
            if (adUnit.inCooldownGroup) {
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }
            val loadedAd = loadAdUnit(
                adUnit = adUnit,
                adFormatType = adFormatType,
                adLoadId = adLoadId,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall
            )
            // The first success returns at once, and the remaining units are not tried.
            if (loadedAd != null) return loadedAd
        }
        return null
    }

    /**
     * Load a single ad unit. Returns null if the load fails.
     */
    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?
        ) -> Unit
    ): LoadedAd? {
        // Asks for an instance for this single unit; a null result counts as a failed load.
        val adInstances = adInstanceManager.createOrGetAdInstance(
            adUnits = listOf(adUnit),
            adFormatType = adFormatType,
            placementFormat = adFormatType,
            loadingStrategy = "continuous"
        ) ?: return null

        val ad = adInstances.first()
        // Capture the invalidation baseline now; a later increment means the ad was invalidated.
        val baseline = ad.invalidationCount.value

        // Already ready? No need to load.
        if (ad.isReady) return LoadedAd(ad, baseline)

        // Update bid floor before loading
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)

        // A null result makes the calling loop back off; when it succeeds, the returned ad is the
        // one stored, carrying the baseline taken from the instance.
        val loadedAd = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = adFormatType,
            ad = ad,
            isHoldout = false,
            adLoadId = adLoadId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall
        ) ?: return null
        return LoadedAd(loadedAd, baseline)
    }

    /**
     * Suspends until the show of [loadedAd] is signalled via [continuationSlot]
     * or the ad is invalidated.
     */
    internal suspend fun awaitAdShownOrInvalidated(
        loadedAd: LoadedAd,
        continuationSlot: AtomicReference<CancellableContinuation<Unit>?>
    ) {
        // coroutineScope returns only when the closure and any children it starts have finished,
        // and it is cancelled with the calling loop.
        coroutineScope(ContinuousLoadingStrategyAwaitAdShownOrInvalidatedClosure(continuationSlot, loadedAd))
    }

    /**
     * Each loop owns one instance and uses it only from its own coroutine. It logs once per idle
     * spell and resets the backoff when the loop leaves idle. Example: with no units, the first
     * idle logs and waits; later idles wait silently; once units appear, exitIdle resets the
     * backoff so the first failed load starts from its base value.
     */
    private inner class IdleBackoff(private val backoff: BackoffManager) {
        private var isIdle = false

        suspend fun idle(logMessage: String, observedWakeupCount: Int) {
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }
            // Waits for a wakeup, bounded by the current backoff.
            withTimeoutOrNull(
                backoff.getNextBackoffMillis(),
                ContinuousLoadingStrategyIdleBackoffAwaitWakeupClosure(this@ContinuousLoadingStrategy, observedWakeupCount)
            )
        }

        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    internal companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        /**
         * Picks the fallback ad unit — prefers an entry with the `fallback` flag, otherwise
         * the first entry after sorting; when [adUnits] is empty, the publisher-supplied
         * [publisherAdUnitId] coerced into an [AdUnit]. Returns `null` only when [adUnits]
         * is empty AND no publisher id has been supplied yet.
         */
        fun electFallback(adUnits: List<AdUnit>, publisherAdUnitId: String?): AdUnit? {
            // With no strategy units, the publisher id becomes a unit flagged as fallback, or the
            // result is null when no id is stored.
            if (adUnits.isEmpty()) {
                return publisherAdUnitId?.let { AdUnit(it, isFallback = true) }
            }
            // After sorting, the first flagged unit wins, else the first unit. Example: for sorted
            // [X, Y with isFallback], Y is chosen.
            val sorted = adUnits.sortedWith(ContinuousLoadingStrategyCompanionElectFallbackInlinedSortedByClosure())
            return sorted.firstOrNull { it.isFallback } ?: sorted.first()
        }

        /**
         * With no strategy units, highCpm is empty even when a publisher id supplies the fallback.
         */
        fun partitionAdUnits(adUnits: List<AdUnit>, publisherAdUnitId: String?): AdUnitPartition {
            val fallback = electFallback(adUnits, publisherAdUnitId)
            // Remove only entries equal to the one selected as the fallback.
            val highCpmAdUnits = adUnits
                .filter { it != fallback }
                .sortedWith(ContinuousLoadingStrategyCompanionPartitionAdUnitsInlinedSortedByDescendingClosure())
            // The elected unit is flagged as fallback even when it was chosen only by sort order.
            return AdUnitPartition(
                fallback = fallback?.copy(isFallback = true),
                highCpm = highCpmAdUnits
            )
        }

        data class AdUnitPartition(
            val fallback: AdUnit?,
            val highCpm: List<AdUnit>
        )
    }
}
