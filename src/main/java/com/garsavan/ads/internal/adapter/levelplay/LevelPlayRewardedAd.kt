package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * LevelPlay implementation of [FullscreenAd] for rewarded ad handling.
 * Wraps a LevelPlay [com.unity3d.mediation.rewarded.LevelPlayRewardedAd] instance and manages its lifecycle.
 */
internal class LevelPlayRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: (Double?) -> com.unity3d.mediation.rewarded.LevelPlayRewardedAd = { floor ->
        if (floor != null) {
            // The provider gets the overrideBidFloor current when rewardedAd is first touched, so a
            // floor set later through updateBidFloor does not reach an instance that already
            // exists.
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd.Config.Builder()
                .setBidFloor(floor)
                .build().let { config ->
                    com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId, config)
                }
        } else {
            com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::addImpressionDataListener,
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::removeImpressionDataListener,
) : FullscreenAd {

    companion object {
        private const val TAG = "LevelPlayRewardedAd"
    }

    // ──────────────────────────── State ────────────────────────────

    @Volatile private var adInfo: LevelPlayAdInfo? = null
    // Written on SDK callback threads and read from callers, hence @Volatile.
    @Volatile private var loadError: LevelPlayAdError? = null
    @Volatile private var showError: LevelPlayAdError? = null
    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()
    private val adFormatType = GarsavanAdFormatType.REWARD

    // ──────────────────────────── Coroutine Infrastructure ────────────────────────────

    internal val showFlow = MutableSharedFlow<ShowEvent>()
    // The unconfined dispatcher starts each emit on the SDK callback thread until its first
    // suspension. After destroy cancels this scope, later launches do nothing, so no events are
    // emitted.
    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined)

    // ──────────────────────────── Ad Instance ────────────────────────────

    private val rewardedAd by lazy {
        // Built on first access, which can be isReady, toString or loadAd; the listener is
        // attached here so every callback reaches this object.
        adProvider(overrideBidFloor).apply {
            setListener(createListener())
        }
    }

    // ──────────────────────────── Properties ────────────────────────────

    private val _loadState = MutableStateFlow<Boolean?>(null)
    
    override val revenue: Double? get() = adInfo?.revenue
    override val networkName: String? get() = adInfo?.adNetwork
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = adInfo?.creativeId
    // A blank precision string is reported as null.
    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    override val isReady: Boolean get() = rewardedAd.isAdReady()

    // Never incremented here, so it stays 0.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    override val loadErrorMsg: String?
        get() = loadError?.errorMessage

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    override val latency: Long? get() = null
    override val networkPlacement: String? get() = null
    override val placementTag: String? get() = null
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null

    // Both start empty and are set only by loadAd.
    internal var _requestId: String = ""
    internal var _adLoadId: String = ""

    override val requestId: String get() = _requestId
    override val adLoadId: String get() = _adLoadId

    override fun setExtraParameter(key: String, value: String?) {
        // No-op for LevelPlay
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        // No-op for LevelPlay
    }

    // ──────────────────────────── Methods ────────────────────────────

    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        // Only stored; the existing rewardedAd keeps the floor it was built with.
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    /**
     * Loads the ad using LevelPlay SDK.
     * Suspends until the ad load completes or fails.
     *
     * @param adLoadId Unique identifier for this ad load request.
     * @param requestId Mediation request ID.
     * @return true if the ad loaded successfully, false otherwise.
     */
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Reset state before initiating new load
        _loadState.value = null
        // Clearing adInfo makes revenue, networkName and creativeId read null until the new load
        // succeeds.
        adInfo = null
        loadError = null
        // showError is cleared too, so showErrorMsg only reports a failure from a show after this
        // load.
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        
        // The result arrives only through the listener's onAdLoaded or onAdLoadFailed, which set
        // _loadState; the reset to null above keeps a result from an earlier load from satisfying
        // the wait below.
        rewardedAd.loadAd()

        // Wait for the listener to notify of success or failure
        return _loadState.filterNotNull().first()
    }

    /**
     * Shows the rewarded ad.
     *
     * @param activity Activity required to display the rewarded ad.
     * @param placementId Optional placement name for ad configuration.
     * @param customData Custom data; not used by LevelPlay.
     * @return Flow of [ShowEvent] representing the ad's lifecycle.
     */
    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Register impression listener before showing
        addImpressionListener(impressionDataListener)

        // Show the ad
        rewardedAd.showAd(activity, placementId)

        // showFlow has no replay, so events emitted before a collector subscribes are dropped.
        return showFlow.asSharedFlow()
    }

    /**
     * Removes the impression listener for this ad and cancels its coroutine scope.
     */
    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        scope.cancel()
    }

    override fun toString(): String {
        return "LevelPlayRewardedAd(" +
            "adUnitId='$adUnitId', " +
            "revenue=$revenue, " +
            "networkName='$networkName', " +
            "adFormat='$adFormat', " +
            "isReady=$isReady)"
    }

    // ──────────────────────────── LevelPlay Listener ────────────────────────────

    private fun createListener(): LevelPlayRewardedAdListener = object : LevelPlayRewardedAdListener {
        // adInfo is stored before the load state is set, so a loader resumed by the true value
        // already sees revenue and networkName.
        override fun onAdLoaded(info: LevelPlayAdInfo) {
            adInfo = info
            info.notifyCountry(onCountryReceived)
            _loadState.value = true
        }

        // loadError is stored before false is published, so loadErrorMsg is readable once loadAd
        // returns false.
        override fun onAdLoadFailed(error: LevelPlayAdError) {
            loadError = error
            _loadState.value = false
        }

        // adInfo is replaced on display, click-independent changes and close, so revenue reflects
        // the latest info the SDK gave.
        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            adInfo = info
            scope.launch(block = LevelPlayRewardedAdCreateListenerOnAdDisplayedClosure(this@LevelPlayRewardedAd, info))
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
            showError = error
            scope.launch(block = LevelPlayRewardedAdCreateListenerOnAdDisplayFailedClosure(this@LevelPlayRewardedAd, info, error))
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            // Emit click event
            scope.launch {
                // requestId and adLoadId here are the values stored by the most recent loadAd.
                showFlow.emit(ShowEvent.Clicked(info.toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)))
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, info: LevelPlayAdInfo) {
            // User earned reward
            scope.launch(block = LevelPlayRewardedAdCreateListenerOnAdRewardedClosure(this@LevelPlayRewardedAd, info))
        }

        // adInfo is updated before emitting Hidden so readers after close see the final info.
        override fun onAdClosed(info: LevelPlayAdInfo) {
            // Ad closed - remove impression listener and emit Hidden event
            adInfo = info
            // Removed again on close in case no matching impression arrived; removing a listener
            // twice goes through the same removeImpressionListener function as destroy.
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(info.toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)))
            }
        }

        override fun onAdInfoChanged(info: LevelPlayAdInfo) {
            // Update ad info
            adInfo = info
        }
    }

    // ──────────────────────────── Impression Listener ────────────────────────────

    /**
     * Impression data listener that filters by ad unit ID.
     * LevelPlay.addImpressionDataListener is global, so impressions are filtered by adUnitId.
     */
    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        // The impression listener is process-wide, so every LevelPlay impression reaches here;
        // only this adUnitId is handled, and the listener removes itself after the first match so
        // one show yields at most one impression.
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Filter: Only process impressions for this ad
            if (impressionData.mediationAdUnitId != adUnitId) return
            
            // Remove listener after first successful impression
            removeImpressionListener(this)
            
            // Process impression
            scope.launch(block = LevelPlayRewardedAdImpressionDataListenerOnImpressionSuccessClosure(this@LevelPlayRewardedAd, impressionData))
        }
    }
}
