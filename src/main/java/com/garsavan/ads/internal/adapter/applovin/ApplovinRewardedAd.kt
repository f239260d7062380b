/*
 * Adapts a MaxRewardedAd to the FullscreenAd contract. The SDK ad is created lazily and wired to a
 * single callback object, and the callbacks write shared volatile state that the read-only
 * properties expose. loadAd clears that state, starts a load and suspends on a tri-state flow
 * until onAdLoaded or onAdLoadFailed sets it. Display, click, reward, hide and revenue callbacks
 * each launch a block on an unconfined scope, and showAd returns showFlow for callers to collect.
 * A load failure that comes after an earlier load result bumps invalidationCount.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger

import java.util.Locale

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class ApplovinRewardedAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val adProvider: () -> MaxRewardedAd = { MaxRewardedAd.getInstance(adUnitId, context) },
) : FullscreenAd {

    // These are written from SDK listener callbacks and read by the getters below, so @Volatile
    // makes each write visible to readers on other threads.
    @Volatile private var maxAdInfo: MaxAd? = null
    @Volatile private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile private var maxAdShowErrorInfo: MaxError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    val loadShowCallback: MaxRewardedAdListener
    val revenueCallback: MaxAdRevenueListener

    // The callbacks are assigned here, before the lazy ad can be created, because the lazy block
    // registers both of them on the SDK ad.
    init {
        // One callbacks instance serves both as load/show and revenue listener
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    private val adFormatType: GarsavanAdFormatType = GarsavanAdFormatType.REWARD

    internal val showFlow = MutableSharedFlow<ShowEvent>()

    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    // Built on first access from loadAd, showAd, isReady or either setter, so the listeners and
    // extra parameters are applied once per instance.
    private val ad: MaxRewardedAd by lazy {
        adProvider().apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            setExpirationListener { expiredAd, newAd ->
                GarsavanLogger.info(
                    TAG,
                    "onExpiredAdReloaded: $adUnitId (revenue ${expiredAd.revenue} -> ${newAd.revenue})"
                )
                // Keeps revenue, network and other getters in step with the ad the SDK loaded to
                // replace an expired one.
                maxAdInfo = newAd
            }
            if (disableAutoRetry) {
                setExtraParameter("disable_auto_retries", "true")
            }
            if (disableBackToBack) {
                setExtraParameter("disable_back_to_back", "true")
            }

            // requestId and adLoadId are read when a review is reported, so they reflect the most
            // recent loadAd call.
            reviewReporter?.let { r ->
                setAdReviewListener { creativeId, maxAd ->
                    r.report(creativeId, maxAd.toGarsavanAdInternal(requestId, adLoadId))
                }
            }
        }
    }

    // null means a load is pending, true means it loaded and false means it failed; loadAd waits
    // for the first non-null value.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // With the unconfined dispatcher, each launched callback block starts running on the SDK
    // callback's own thread until its first suspension.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Both stay empty until the first loadAd and are not volatile, unlike the SDK state above.
    private var _requestId: String = ""
    private var _adLoadId: String = ""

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

    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }

    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    override val isReady: Boolean
        get() = ad.isReady

    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.milliseconds}"
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override val requestId: String
        get() = _requestId

    override val adLoadId: String
        get() = _adLoadId

    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    // Clearing the state first means stale info or errors from an earlier load cannot leak into
    // this one, and the reset to null is what lets onAdLoadFailed tell a direct answer apart from
    // a later failure.
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId
        val ad = this.ad
        // The floor is sent only when both a key and an override exist; Locale.ROOT keeps a dot
        // decimal separator, so 0.5 becomes "0.50" and 1.234 becomes "1.23".
        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(
                TAG,
                "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$overrideBidFloor)"
            )
            ad.setExtraParameter(overrideBidFloorKey, String.format(Locale.ROOT, "%.2f", overrideBidFloor))
        }
        // Because _loadState is a StateFlow, a callback that fires before first() subscribes is
        // still seen. If neither load callback ever fires, this suspends until the caller is
        // cancelled.
        ad.loadAd()
        // Suspends until a load callback reports a result
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // showFlow has no replay, so only collectors that are active when an event is emitted
        // receive it.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // This cancels the scope, which stops callback blocks that are still running and makes
        // later launches on it do nothing.
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: String?) {
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String {
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', " +
            "adFormat='$adFormat', isReady=$isReady)"
    }

    // For example, overrideBidFloor 2.0 gives "overrideBidFloor=2.0". With no override and
    // bidFloor 1.5 it gives "bidFloor=1.5".
    private val bidFloorInfo: String
        get() = overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"

    // A single instance handles both load/show and revenue events, and every method logs with the
    // current bid floor info.
    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId ($bidFloorInfo)")
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            // The parameter adUnitId shadows the property, so the log shows the id the SDK
            // reported.
            maxAdLoadErrorInfo = error
            // A failure after an earlier result means the expired ad could not be reloaded
            val hadResult = _loadState.value != null
            _loadState.value = false
            if (hadResult) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId ($bidFloorInfo), error: ${error.message}")
            // The error is stored before launching, so showErrorMsg already has it when the
            // launched block runs.
            maxAdShowErrorInfo = error
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnAdDisplayFailedClosure(this@ApplovinRewardedAd, ad, error)
            )
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId ($bidFloorInfo)")
            // This refreshes the ad info with the instance that actually displayed.
            maxAdInfo = maxAd
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnAdDisplayedClosure(this@ApplovinRewardedAd, maxAd)
            )
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId ($bidFloorInfo)")
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnAdClickedClosure(this@ApplovinRewardedAd, maxAd)
            )
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            GarsavanLogger.info(TAG, "onUserRewarded: $adUnitId ($bidFloorInfo)")
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnUserRewardedClosure(this@ApplovinRewardedAd, ad)
            )
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId ($bidFloorInfo)")
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnAdHiddenClosure(this@ApplovinRewardedAd, maxAd)
            )
        }

        /**
         * Only the revenue callback logs maxAd.revenue, the value reported for this event.
         */
        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId ($bidFloorInfo), revenue=${maxAd.revenue}")
            scope.launch(
                block = ApplovinRewardedAdApplovinCallbacksOnAdRevenuePaidClosure(this@ApplovinRewardedAd, maxAd)
            )
        }
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }
}
