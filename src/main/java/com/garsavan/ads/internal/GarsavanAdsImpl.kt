/*
 * Acts as the ads facade: it builds banner and MREC views for the configured mediator, loads
 * interstitial and rewarded ads through their loaders, and shows them through the fullscreen
 * adapter. Each load, show and readiness call first checks whether the mediation SDK is
 * initialized. If it is not, the call fails at once and tracking coroutines are launched. Users
 * are either holdout, where the caller's adUnitId is passed on, or trial, where no adUnitId goes
 * to the adapter and only one load per format may be active, tracked in loadJobs. Loads and shows
 * run in the shared scope, and their results are posted back through a Handler created before the
 * work is launched.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

/**
 * Holds no ad state of its own beyond the trial load jobs and the swap preload job. Ad readiness
 * and the show sessions live in fullscreenAdapter and the two loaders.
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val max: GarsavanApplovinFunctions,
    internal val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val mediationInitializer: MediationInitializer,
    internal val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val configRepository: ConfigRepository,
    internal val mediationInfo: GarsavanMediationInfo,
    /**
     * Optional AppLovin ad review reporter, passed to AppLovin ad views.
     */
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() }
) : GarsavanAdsInternal {

    // Computed once at construction from the mediation type, then passed to every view event
    // tracker.
    internal val mediatorName: String = mediationInfo.mediationType.mediatorName

    // Keyed by makeLoadKey, such as "trial:INTER", so holdout loads are never stored here. Entries
    // are overwritten, never removed, and a stale entry is told apart by Job.isActive.
    @VisibleForTesting
    val loadJobs = mutableMapOf<String, Job>()

    // Set only by preloadInterstitialForSwapIfNeeded. While this job is active, further swap
    // preloads are skipped.
    @VisibleForTesting
    var interstitialSwapPreloadJob: Job? = null

    /** Load tracking key for trial users. */
    private fun makeLoadKey(adFormatType: GarsavanAdFormatType) = "trial:${adFormatType.name}"

    // Returns the launched Job so the caller can wait for or cancel the init work running in the
    // shared scope.
    override fun init(configResult: Result<ConfigInitResult>, userId: String): Job {
        return scope.launch(block = GarsavanAdsImplInitClosure(configResult, this, userId))
    }

    /**
     * Triggers a background cache refresh without blocking the caller.
     * Only called lazily on user actions (load/show ad).
     */
    private fun triggerCacheRefresh() {
        // Launched as a separate coroutine, so a load or show never waits for the refresh.
        // Exceptions are logged at debug level, so a failed refresh does not reach the scope.
        scope.launch {
            try {
                configRepository.refreshCache()
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Cache refresh error: ${e.message}")
            }
        }
    }

    // Synchronized on this instance, like the other create and load methods, so they never run at
    // the same time.
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER
        // requestId is read once here and becomes "" when absent. initOutcome, isHoldout and the
        // country code are lambdas, so the tracker reads their current values whenever it records
        // an event.
        val adViewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId.orEmpty(),
            initOutcome = { configRepository.initOutcome },
            isHoldout = { configRepository.isHoldout },
            adFormat = adFormatType,
            mediatorCountryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName
        )

        // The when covers both mediation types. MAX banners are created adaptive, and LevelPlay
        // views take no adaptive flag and no review reporter.
        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                ApplovinAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    isAdaptive = true,
                    eventTracker = adViewEventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                    reviewReporter = reviewReporter
                )
            }

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    eventTracker = adViewEventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider
                )
            }
        }
    }

    // Same construction as createBannerAdView, except that the MAX view is created with isAdaptive
    // = false.
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC
        val adViewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = configRepository.requestId.orEmpty(),
            initOutcome = { configRepository.initOutcome },
            isHoldout = { configRepository.isHoldout },
            adFormat = adFormatType,
            mediatorCountryCodeProvider = { mediationInitializer.countryCode },
            mediatorName = mediatorName
        )

        return when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                ApplovinAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    isAdaptive = false,
                    eventTracker = adViewEventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                    reviewReporter = reviewReporter
                )
            }

            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                LevelPlayAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    eventTracker = adViewEventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider
                )
            }
        }
    }

    // A null config means loadHoldout receives no overrideBidFloor. The JVM monitor is reentrant,
    // so calling the other synchronized overload is fine.
    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        loadInterstitial(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.INTER
        // Read once, so the error path, the dedupe check and the loader choice all use the same
        // holdout value for this call.
        val isHoldout = configRepository.isHoldout

        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=${
            if (isHoldout) "HOLDOUT" else "TRIAL"
        }")

        // The check returns non-null only while the mediation SDK is not initialized. In that case
        // it also launches tracking through the lambda given here.
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { adFormat, errorMsg, initOutcome, holdout, mediator ->
                eventRepository.trackSequentialCallDueToInitializationError(
                    adFormat,
                    errorMsg,
                    initOutcome,
                    holdout,
                    mediator,
                    consentSnapshotProvider()
                )
            }
        )
        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $errorMessage")
            // This failure runs synchronously on the calling thread, not through a Handler. The
            // adUnitId is attached only for holdout users, so a trial failure carries null.
            callback.onAdLoadFailed(
                GarsavanAdError(errorMessage, if (isHoldout) adUnitId else null)
            )
            return
        }

        val loadKey = makeLoadKey(adFormatType)
        // Trial dedupe: a second trial load of the same format while the first is active returns
        // without calling this callback at all. Holdout loads are never deduplicated.
        if (!isHoldout && loadJobs[loadKey]?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }

        // Created before the launch so that the load result can be posted back through it, not
        // delivered on the coroutine's thread.
        val handler = AndroidHandler.createHandler()
        val job = scope.launch {
            try {
                triggerCacheRefresh()

                val userDesc = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for $userDesc")

                val loadEvent = when {
                    // Holdout loads use the caller's adUnitId, the current requestId ("" if null)
                    // and any bid floor override. Trial loads ignore config entirely.
                    isHoldout -> interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId.orEmpty(), config?.overrideBidFloor)
                    else -> interstitialAdLoader.loadTrial(adUnitId)
                }

                // Used for logging only; the callback is sent afterwards by handleLoadEvent.
                when (loadEvent) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${loadEvent.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${loadEvent.garsavanAdError.message}")
                }

                handleLoadEvent(loadEvent, handler, callback)
            } catch (e: Exception) {
                // Errors thrown by the loader still reach the caller as a posted failure. The
                // message falls back to "Unexpected error", and the adUnitId is null for both user
                // groups.
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                handler.post {
                    callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error", null))
                }
            }
        }
        // The job is stored inside the synchronized method, so the dedupe check at 209 and this
        // store cannot interleave with another trial load of the same format.
        if (!isHoldout) loadJobs[loadKey] = job
    }

    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        // Not synchronized. The handler is created here and later carries every show callback from
        // the show event flow.
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, handler, adUnitId, placementId, customData, callback)
    }

    // Returns false while mediation is not initialized. No tracking lambdas are passed, so both
    // coroutines launched by the check get null trackers.
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldout = configRepository.isHoldout
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
        )
        if (errorMessage != null) {
            return false
        }
        // Trial users pass null, which leaves the adapter to decide readiness for the format
        // without an ad unit.
        val effectiveAdUnitId = if (isHoldout) adUnitId else null
        return fullscreenAdapter.isReady(adFormatType, effectiveAdUnitId)
    }

    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        // Forwarded to the adapter without checking initialization state or holdout status.
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    // Rewarded Ads Implementation
    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        // Delegates with a null config, so no bid floor override reaches loadHoldout.
        loadRewarded(adUnitId, null, callback)
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.REWARD
        // Like loadInterstitial, this is read once so that every branch of this call sees the same
        // user group.
        val isHoldout = configRepository.isHoldout

        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=${
            if (isHoldout) "HOLDOUT" else "TRIAL"
        }")

        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackSequentialCall = { adFormat, errorMsg, initOutcome, holdout, mediator ->
                eventRepository.trackSequentialCallDueToInitializationError(
                    adFormat,
                    errorMsg,
                    initOutcome,
                    holdout,
                    mediator,
                    consentSnapshotProvider()
                )
            }
        )
        if (errorMessage != null) {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $errorMessage")
            // Sent synchronously, with the adUnitId only for holdout users, the same as in
            // loadInterstitial.
            callback.onAdLoadFailed(
                GarsavanAdError(errorMessage, if (isHoldout) adUnitId else null)
            )
            return
        }

        val loadKey = makeLoadKey(adFormatType)
        // A duplicate trial rewarded load is dropped without any callback while the earlier job is
        // still active.
        if (!isHoldout && loadJobs[loadKey]?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }

        // Runs only once the dedupe check has passed, so a rewarded load that is ignored does not
        // start a swap preload.
        if (!isHoldout) preloadInterstitialForSwapIfNeeded(isHoldout)

        val handler = AndroidHandler.createHandler()
        val job = scope.launch {
            try {
                triggerCacheRefresh()

                val userDesc = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                GarsavanLogger.debug(TAG, "Starting $adFormatType load for $userDesc")

                val loadEvent = when {
                    // The holdout branch passes the caller's adUnitId, the requestId and
                    // config?.overrideBidFloor. The trial branch passes only the adUnitId.
                    isHoldout -> rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId.orEmpty(), config?.overrideBidFloor)
                    else -> rewardedAdLoader.loadTrial(adUnitId)
                }

                when (loadEvent) {
                    is LoadEvent.Success -> GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${loadEvent.garsavanAd}")
                    is LoadEvent.NoFill -> GarsavanLogger.warn(TAG, "$adFormatType load failed: ${loadEvent.garsavanAdError.message}")
                }

                handleLoadEvent(loadEvent, handler, callback)
            } catch (e: Exception) {
                // The failure is posted with a null adUnitId, whichever user group made the call.
                GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                handler.post {
                    callback.onAdLoadFailed(GarsavanAdError(e.message ?: "Unexpected error", null))
                }
            }
        }
        // Stored under the same lock as the check at 314, so a second trial rewarded load that has
        // passed the init check sees this job until it completes.
        if (!isHoldout) loadJobs[loadKey] = job
    }

    // Re-checks holdout on its own and skips the work while an earlier preload is still active. It
    // starts a trial interstitial load with a null ad unit only when the rewarded strategy config
    // has swapRvInter set. A missing strategy or config counts as false.
    private fun preloadInterstitialForSwapIfNeeded(isHoldout: Boolean) {
        if (isHoldout) return
        if (interstitialSwapPreloadJob?.isActive == true) return
        val rvConfig = configRepository.strategy?.configFor(GarsavanAdFormatType.REWARD)
        if (rvConfig?.swapRvInter == true) {
            GarsavanLogger.info(TAG, "swapRvInter: preloading interstitial for potential rewarded-slot swap")
            interstitialSwapPreloadJob = scope.launch {
                try {
                    // No callback is passed and the result is discarded here. Only a thrown
                    // exception is observed, and it is logged as a warning.
                    interstitialAdLoader.loadTrial(null)
                } catch (e: Exception) {
                    GarsavanLogger.warn(TAG, "swapRvInter interstitial preload failed: ${e.message}")
                }
            }
        }
    }

    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        // As with interstitials, the handler created on this thread later carries the callbacks
        // for the rewarded show events.
        val handler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, handler, adUnitId, placementId, customData, callback)
    }

    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
        )
        if (errorMessage != null) {
            return false
        }
        // The holdout rule matches isInterstitialReady: only holdout users pass their adUnitId to
        // the adapter.
        val effectiveAdUnitId = if (isHoldout) adUnitId else null
        return fullscreenAdapter.isReady(adFormatType, effectiveAdUnitId)
    }

    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        // Forwarded with the REWARD format whatever the user group, even before mediation is
        // initialized.
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // Posts exactly one callback per load event: success with the loaded ad, or failure with the
    // loader's own error.
    private fun handleLoadEvent(loadEvent: LoadEvent, handler: Handler, callback: GarsavanAdsLoadCallback) {
        when (loadEvent) {
            is LoadEvent.Success -> {
                handler.post {
                    callback.onAdLoadSuccess(loadEvent.garsavanAd)
                }
            }

            is LoadEvent.NoFill -> {
                handler.post {
                    callback.onAdLoadFailed(loadEvent.garsavanAdError)
                }
            }
        }
    }

    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    ) {
        // Read at show time, so the adapter lookup and the later show event handling use the
        // holdout value current at this moment.
        val isHoldout = configRepository.isHoldout
        // The closure passed here reports an ad show failure through eventRepository when
        // mediation is not initialized.
        val errorMessage = checkAndHandleMediationInitializationError(
            adFormatType = adFormatType,
            isHoldout = isHoldout,
            trackAdShowFailed = GarsavanAdsImplShowAdClosure(eventRepository)
        )
        if (errorMessage != null) {
            // Sent synchronously with a placeholder ad from createEmptyGarsavanAd, because no real
            // ad exists when initialization has not completed.
            callback.onAdShowFailed(
                garsavanAd = GarsavanAdInternal.createEmptyGarsavanAd().toGarsavanAd(),
                garsavanAdError = GarsavanAdError(errorMessage, if (isHoldout) adUnitId else null)
            )
            return
        }

        // For holdout: pass adUnitId to adapter for lookup
        // For trial: no adUnitId is passed
        val session = fullscreenAdapter.show(
            adFormatType = adFormatType,
            activity = activity,
            adUnitId = if (isHoldout) adUnitId else null,
            placementId = placementId,
            customData = customData
        )

        // Show events are collected in the scope. Callbacks are posted through the handler created
        // on the caller's thread. The collector subscribes before this call returns, so no event
        // of the show is emitted before anyone collects it.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // triggerCacheRefresh only launches another coroutine and does not suspend, so
            // collection of the show events still starts before showAd returns.
            triggerCacheRefresh()

            // The show session's event flow and served-ad snapshot are handed on together, so the
            // event handling can refer to the ad that was actually served.
            handleShowEvents(
                showFlow = session.events,
                servedAd = session.servedAd,
                handler = handler,
                callback = callback,
                adFormatType = adFormatType,
                isHoldout = isHoldout,
            )
        }
    }

    // Suspends until the show flow completes. Each event is passed to the closure, which gets this
    // instance, the handler, the callback and the served-ad snapshot.
    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        servedAd: ServedAdSnapshot?,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
    ) {
        showFlow.collect(
            GarsavanAdsImplHandleShowEventsClosure(handler, this, callback, adFormatType, isHoldout, servedAd)
        )
    }

    // Unified fullscreen ad implementation
    private fun notifyAdShown(adFormatType: GarsavanAdFormatType) {
        // Reads isHoldout at call time, not the value captured when the show began. Only INTER and
        // REWARD notify a loader; other formats do nothing.
        if (!configRepository.isHoldout) {
            when (adFormatType) {
                GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
                GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
                else -> {}
            }
        }
    }

    // A swapRvInter interstitial runs through the rewarded slot's show pipeline, so it also
    // notifies the interstitial loader when consumed.
    internal fun isSwappedInterstitial(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal): Boolean =
        adFormatType == GarsavanAdFormatType.REWARD && garsavanAd.adFormat.equals("INTER", ignoreCase = true)

    // Example: a trial REWARD show serving an ad whose adFormat is "inter" first notifies
    // rewardedAdLoader through notifyAdShown, then also interstitialAdLoader. Unlike
    // notifyAdShown, the second notification does not check isHoldout.
    internal fun notifyAdConsumed(adFormatType: GarsavanAdFormatType, garsavanAd: GarsavanAdInternal) {
        notifyAdShown(adFormatType)
        if (isSwappedInterstitial(adFormatType, garsavanAd)) {
            interstitialAdLoader.notifyShown()
        }
    }

    // Helper function to check mediation initialization and handle sequential call error
    private fun checkAndHandleMediationInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (adFormat: String, errorMessage: String?, initOutcome: InitOutcome?, isHoldout: Boolean, mediator: String?) -> Unit)? = null,
        trackAdShowFailed: (suspend (adFormat: String, errorMessage: String?, initOutcome: InitOutcome?, isHoldout: Boolean) -> Unit)? = null,
    ): String? {
        // Reads the current value of the initialization state, so each call decides afresh. A
        // later successful initialization makes the next call return null.
        return if (!mediationInitializer.initializationState.value) {
            val errorMessage = "Mediation SDK is not initialized"
            // Launched on every failed check. The tracker lambda may be null; for example,
            // readiness checks pass none.
            scope.launch(
                block = GarsavanAdsImplCheckAndHandleMediationInitializationErrorClosure(
                    trackSequentialCall,
                    adFormatType,
                    errorMessage,
                    this,
                    isHoldout
                )
            )

            // Notify for ad show failure
            scope.launch(
                block = GarsavanAdsImplTrackAdShowFailedClosure(
                    trackAdShowFailed,
                    adFormatType,
                    errorMessage,
                    this,
                    isHoldout
                )
            )

            // The message is returned at once, while both tracking coroutines run on their own.
            // The caller does not wait for the tracking to finish.
            errorMessage
        } else {
            // null means mediation is initialized and the caller can go ahead.
            null
        }
    }

    companion object {
        /**
         * Used as the log tag for every GarsavanLogger call in this class.
         */
        private const val TAG = "GarsavanAds"

        private const val SEQUENTIAL_LOADING_ENABLED = false
    }
}
