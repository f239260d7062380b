/*
 * Wraps an AppLovin MAX interstitial behind the FullscreenAd interface and turns its listener
 * callbacks into coroutine state and events. loadAd clears the previous load's info, may push a
 * request-level bid floor, starts the SDK load and then suspends until onAdLoaded or
 * onAdLoadFailed writes true or false into a nullable state flow. Display, hide and revenue
 * callbacks hand their work to launched closure objects, and click emits directly into the shared
 * flow that showAd returns. The SDK ad object is built lazily on first use with every listener
 * attached, and destroy tears down both it and the coroutine scope.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger

import java.util.Locale

import kotlin.time.DurationUnit
import kotlin.time.toDuration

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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * adProvider is called only once, inside the lazy ad property, so the SDK object is created on
 * first access rather than at construction. A request-level floor is sent only when
 * overrideBidFloorKey and overrideBidFloor are both non-null.
 */
internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val adProvider: () -> MaxInterstitialAd = { MaxInterstitialAd(adUnitId, context) },
) : FullscreenAd {
    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }

    // Set by load, display and expiration-reload callbacks and cleared at the start of loadAd;
    // every metric getter below reads it, so it is null between a new load request and its
    // success.
    @Volatile
    private var maxAdInfo: MaxAd? = null

    // Kept until the next loadAd, so latency and loadErrorMsg can still report a failed load.
    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    val loadShowCallback: MaxAdListener
    val revenueCallback: MaxAdRevenueListener

    // One object serves as both listeners. Its methods use _loadState and scope, which are
    // initialized further down; this works because callbacks can only fire once the lazy ad
    // exists, after construction has finished.
    init {
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    private inner class ApplovinCallbacks :
        MaxAdListener,
        MaxAdRevenueListener {
        // region Load callbacks
        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId ($bidFloorInfo)")
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(
            adUnitId: String,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdLoadErrorInfo = error

            // loadAd resets the state to null before each load, so a non-null value here means
            // this load already delivered a result. The failure must then come from the SDK's own
            // reload after expiry. For example, a load succeeds (true), the ad expires, the reload
            // fails, and invalidationCount goes from 0 to 1.
            val isExpiredReload = _loadState.value != null

            // Writing false also resumes a loadAd call that is still suspended, which then returns
            // false.
            _loadState.value = false

            // Signal invalidation if this load failure followed an expiration.
            if (isExpiredReload) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }
        // endregion

        // region Display callbacks
        override fun onAdDisplayFailed(
            maxAd: MaxAd,
            error: MaxError,
        ) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            maxAdShowErrorInfo = error
            scope.launch(
                block = ApplovinInterstitialAdApplovinCallbacksOnAdDisplayFailedClosure(
                    this@ApplovinInterstitialAd,
                    maxAd,
                    error,
                ),
            )
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId ($bidFloorInfo)")
            maxAdInfo = maxAd
            scope.launch(
                block = ApplovinInterstitialAdApplovinCallbacksOnAdDisplayedClosure(
                    this@ApplovinInterstitialAd,
                    maxAd,
                ),
            )
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId ($bidFloorInfo)")
            // The click event uses whatever requestId, adLoadId and overrideBidFloor hold at click
            // time, which is the most recent loadAd's values.
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId ($bidFloorInfo)")
            scope.launch(
                block = ApplovinInterstitialAdApplovinCallbacksOnAdHiddenClosure(
                    this@ApplovinInterstitialAd,
                    maxAd,
                ),
            )
        }
        // endregion

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId ($bidFloorInfo), revenue=${maxAd.revenue}")
            scope.launch(
                block = ApplovinInterstitialAdApplovinCallbacksOnAdRevenuePaidClosure(
                    this@ApplovinInterstitialAd,
                    maxAd,
                ),
            )
        }
    }

    private val adFormatType = GarsavanAdFormatType.INTER

    // Created with no replay or buffer, so emit has no effect while there are no collectors, and
    // events emitted before a caller starts collecting are lost.
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    // Counter for tracking ad invalidations
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    // Listeners are attached here, before any load, so no callback for this ad object can be
    // missed. The expiration listener swaps in the reloaded ad's info, so revenue and network
    // getters describe the replacement ad.
    private val ad: MaxInterstitialAd by lazy {
        val ad = adProvider()
        ad.setListener(loadShowCallback)
        ad.setRevenueListener(revenueCallback)
        ad.setExpirationListener { expiredAd, newAd ->
            GarsavanLogger.info(TAG, "onExpiredAdReloaded: ${ad.adUnitId} (revenue ${expiredAd.revenue} -> ${newAd.revenue})")
            maxAdInfo = newAd
        }
        // These extra parameters are set once, when the SDK object is built, and apply to every
        // later load.
        if (disableAutoRetry) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }
        if (disableBackToBack) {
            ad.setExtraParameter("disable_back_to_back", "true")
        }
        reviewReporter?.let { reporter ->
            ad.setAdReviewListener { creativeId, maxAd ->
                val info = maxAd.toGarsavanAdInternal(requestId, adLoadId)
                reporter.report(creativeId, info)
            }
        }
        ad
    }

    // Three states: null while a load is pending, true after a successful load, false after a
    // failed one.
    private val _loadState: MutableStateFlow<Boolean?> = MutableStateFlow(null)

    // Use unconfined dispatcher to ensure coroutines start immediately without
    // dispatcher round-trips.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private var _requestId: String = ""
    override val requestId: String
        get() = _requestId

    private var _adLoadId: String = ""
    override val adLoadId: String
        get() = _adLoadId

    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    // Prefers the successful load's latency and falls back to the failed load's latency. It is
    // null when neither is known.
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    // ifBlank turns an empty or whitespace-only value into null, so callers see only null or real
    // text.
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.ifBlank { null }

    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.ifBlank { null }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    // Reading this creates the SDK ad if it does not exist yet; toString reads it as well.
    override val isReady: Boolean
        get() = ad.isReady

    // Appends a Kotlin Duration, so a "No fill" error after 1500 ms reads "No fill. Latency 1.5s".
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let { it.message + ". Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}" }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    // For example, "overrideBidFloor=2.5" when an override is set, otherwise "bidFloor=1.0"; the
    // override takes precedence.
    private val bidFloorInfo: String
        get() = overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"

    /**
     * Update bid floors for the next load attempt.
     */
    override fun updateBidFloor(
        bidFloor: Double,
        overrideBidFloor: Double?,
    ) {
        // These values take effect only on the next loadAd, which is where the override floor is
        // sent to the SDK.
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
    ): Boolean {
        // Must be reset before ad.loadAd; otherwise a true or false left over from the previous
        // load would satisfy first() at once.
        _loadState.value = null
        maxAdInfo = null // Clear stale revenue from previous load
        maxAdLoadErrorInfo = null // Clear previous load error
        maxAdShowErrorInfo = null // Clear previous show error

        _requestId = requestId
        _adLoadId = adLoadId

        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} (${overrideBidFloorKey}=$overrideBidFloor)")
            // Locale.ROOT keeps a dot as the decimal separator on any device; for example, 1.5 is
            // sent as "1.50".
            val formattedBidFloor = "%.2f".format(Locale.ROOT, overrideBidFloor)
            ad.setExtraParameter(overrideBidFloorKey, formattedBidFloor)
        }

        ad.loadAd()

        // Suspends until one of the two load callbacks writes a non-null value, then returns that
        // value.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // The returned flow does not replay, so the caller should collect it right away to receive
        // display and hide events.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // The SDK ad is destroyed too, so it drops its listeners and resources. After cancel, a
        // callback already under way launches no emission, so the show flow receives nothing more.
        ad.destroy()
        scope.cancel()
    }

    // Like every method that touches ad, this builds the SDK object if it does not yet exist.
    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String = "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
}
