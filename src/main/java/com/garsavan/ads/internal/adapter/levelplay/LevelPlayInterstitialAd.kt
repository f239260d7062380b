/*
 * Wraps a LevelPlay SDK interstitial so the ad layer can drive it through FullscreenAd as a
 * suspending load plus a flow of show events. loadAd clears cached state, starts the SDK load and
 * suspends until the SDK listener sets _loadState to true or false. showAd registers a
 * process-wide impression listener that filters by ad unit and removes itself on its first match,
 * then shows the ad. Display, click, close and impression callbacks are relayed onto showFlow
 * through coroutines on an unconfined scope. The adInfo cached by callbacks backs the revenue,
 * network and creative getters, and destroy detaches the listener and cancels that scope.
 */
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
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd as InterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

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
 * LevelPlay interstitial ad adapter - Kotlin wrapper around the Java SDK.
 *
 * @property adUnitId The LevelPlay ad unit identifier.
 *
 */
internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: (Double?) -> InterstitialAd = { floor ->
        if (floor != null) {
            // With a floor, the SDK ad is built from a config carrying it; with null, the plain
            // constructor applies no floor.
            val config = InterstitialAd.Config.Builder()
                .setBidFloor(floor)
                .build()
            InterstitialAd(adUnitId, config)
        } else {
            InterstitialAd(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {
        LevelPlay.addImpressionDataListener(it)
    },
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {
        LevelPlay.removeImpressionDataListener(it)
    },
) : FullscreenAd {

    /** Cached ad info from the SDK callbacks. */
    @Volatile
    private var adInfo: LevelPlayAdInfo? = null

    /** Cached error from ad loading failures. */
    @Volatile
    private var loadError: LevelPlayAdError? = null

    /** Cached error from ad showing failures. */
    @Volatile
    private var showError: LevelPlayAdError? = null

    /** Consent snapshot for this ad. */
    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    /** Ad format type. */
    override val adFormat
        get() = adFormatType.name
    // adFormat is a getter, so declaring this after it is fine; every event is tagged with this
    // enum's name.
    private val adFormatType = GarsavanAdFormatType.INTER

    /** Shared flow for ad lifecycle events. */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    /** Coroutine scope for async operations. */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    /** Flow to signal load completion. */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // This always reads zero, because the mutable flow is not kept in any field and nothing can
    // change it.
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    /** SDK interstitial ad instance - created lazily on first access. */
    private val interstitialAd: InterstitialAd by lazy {
        // The SDK instance and its listener are built once, on first access, from overrideBidFloor
        // as it is at that moment.
        adProvider(overrideBidFloor).apply { setListener(createListener()) }
    }

    /** Impression data listener. */
    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        // LevelPlay delivers impressions for every ad unit to this listener, so impressions from
        // other units are ignored.
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Filter for this ad unit
            if (impressionData.mediationAdUnitId != adUnitId) return
            // The listener removes itself before handing off, so each registration made in showAd
            // reports at most one impression.
            removeImpressionListener(this)
            // Delivery runs as a coroutine on scope, so nothing runs once destroy has cancelled
            // it.
            scope.launch(block = LevelPlayInterstitialAdImpressionDataListenerOnImpressionSuccessClosure(this@LevelPlayInterstitialAd, impressionData))
        }
    }

    override val revenue: Double?
        get() = adInfo?.revenue

    // Covers an ad that was shown but got no matching impression. After cancel, pending and later
    // event emissions no longer run.
    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        scope.cancel()
    }

    /** Returns the SDK's revenue precision, or null when it is blank. */
    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    // Only the stored values change. An SDK instance that already exists keeps the floor it was
    // built with.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    /** Garsavan-assigned request ID. */
    internal var _requestId: String = ""

    /** Garsavan-assigned ad load ID. */
    internal var _adLoadId: String = ""

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Resetting to null makes the wait below see only this load's outcome. Without it, a
        // second call after a successful load would return true at once.
        _loadState.value = null
        adInfo = null
        loadError = null
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        // The first call here creates the SDK instance with its listener attached.
        interstitialAd.loadAd()
        // Suspends until onAdLoaded or onAdLoadFailed sets a value. If neither fires, it waits
        // until the caller is cancelled.
        return _loadState.filterNotNull().first()
    }

    /**
     * Shows the interstitial ad on the provided activity.
     *
     * Registers an impression listener before showing.
     *
     * @param activity Activity context for displaying the fullscreen ad.
     * @param placementId Optional placement identifier for ad mediation.
     * @return SharedFlow of ad interaction events.
     */
    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Registering before the show means an impression reported while the ad is showing is not
        // missed.
        addImpressionListener(impressionDataListener)
        interstitialAd.showAd(activity, placementId)
        // showFlow keeps no replay, so events emitted before the caller starts collecting are
        // lost.
        return showFlow.asSharedFlow()
    }

    // This adapter reports no latency, placement tag, waterfall info or network placement.
    override val latency: Long? get() = null

    override val networkName: String?
        get() = adInfo?.adNetwork

    override val placementTag: String? get() = null

    override val creativeId: String?
        get() = adInfo?.creativeId

    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null

    override val networkPlacement: String? get() = null

    // Reading this asks the SDK directly and creates the SDK instance if it does not exist yet.
    override val isReady: Boolean
        get() = interstitialAd.isAdReady

    // Reports the error message of the most recent failed load, and null after a new load starts.
    override val loadErrorMsg: String?
        get() = loadError?.errorMessage

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId

    // Both extra-parameter setters are no-ops, so callers can pass values without effect.
    override fun setLocalExtraParameter(key: String, value: Any?) {
        // Not supported
    }

    override fun setExtraParameter(key: String, value: String?) {
        // Not supported
    }

    /**
     * Creates the LevelPlay interstitial ad listener.
     *
     * @return Configured listener instance.
     */
    private fun createListener(): LevelPlayInterstitialAdListener {
        return object : LevelPlayInterstitialAdListener {
            /**
             * Caching the info here is what makes revenue, networkName and creativeId readable
             * after a load.
             */
            override fun onAdLoaded(info: LevelPlayAdInfo) {
                adInfo = info
                info.notifyCountry(onCountryReceived)
                // Resumes the loadAd call that is waiting with a result of true.
                _loadState.value = true
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                loadError = error
                // Resumes the waiting loadAd with false; loadErrorMsg then exposes the cached
                // error.
                _loadState.value = false
            }

            override fun onAdDisplayed(info: LevelPlayAdInfo) {
                adInfo = info
                // The info is cached before the closure is launched, so getters already reflect
                // the displayed ad.
                scope.launch(block = LevelPlayInterstitialAdCreateListenerOnAdDisplayedClosure(this@LevelPlayInterstitialAd, info))
            }

            override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
                showError = error
                // showError is set first, so showErrorMsg is available by the time the failure
                // event is handled.
                scope.launch(block = LevelPlayInterstitialAdCreateListenerOnAdDisplayFailedClosure(this@LevelPlayInterstitialAd, info, error))
            }

            override fun onAdClicked(info: LevelPlayAdInfo) {
                // The event uses the request IDs and overrideBidFloor as they are when the click
                // arrives.
                scope.launch { showFlow.emit(ShowEvent.Clicked(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor))) }
            }

            override fun onAdClosed(info: LevelPlayAdInfo) {
                adInfo = info
                // After close, this instance stops reacting to impressions until showAd registers
                // the listener again.
                removeImpressionListener(impressionDataListener)
                scope.launch { showFlow.emit(ShowEvent.Hidden(info.toGarsavanAdInternal(_requestId, _adLoadId, adFormat, overrideBidFloor))) }
            }

            /**
             * Keeps revenue and the other getters in step with the latest info the SDK reports.
             */
            override fun onAdInfoChanged(info: LevelPlayAdInfo) {
                adInfo = info
            }
        }
    }

    // isReady touches the lazy SDK instance, so printing an unloaded ad creates it.
    override fun toString(): String =
        "LevelPlayInterstitialAd(" +
                "adUnitId='$adUnitId', " +
                "revenue=$revenue, " +
                "networkName='$networkName', " +
                "adFormat='$adFormat', " +
                "isReady=$isReady)"

    companion object {
        private const val TAG = "LevelPlayInterstitialAd"
    }
}
