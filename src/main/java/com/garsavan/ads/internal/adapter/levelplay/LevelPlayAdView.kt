package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.os.Handler
import android.widget.FrameLayout
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A [GarsavanAdView] implementation for LevelPlay with banner and MREC ad formats.
 *
 * Use [GarsavanAdView.startAutoRefresh] and [GarsavanAdView.stopAutoRefresh] to
 * resume or pause LevelPlay's auto-refresh of the loaded ad view.
 */
internal class LevelPlayAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val adViewProvider: (String, LevelPlayBannerAdView.Config) -> LevelPlayBannerAdView =
        { id, config -> LevelPlayBannerAdView(context, id, config) },
) : GarsavanAdView(context) {

    companion object {
        private const val TAG = "LevelPlayAdView"
    }

    private val scope = CoroutineScope(DispatcherProvider().main)
    // Any format other than MREC is labelled Banner in failure messages.
    private val formatLabel = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    @Volatile
    private var placement: String? = null

    private var levelPlayAdView: LevelPlayBannerAdView? = null

    /**
     * Consent captured at the beginning of `load()` and reported with the
     * load result in `onAdLoaded` / `onAdLoadFailed`.
     */
    @Volatile
    private var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    @Volatile
    private var servedConsent: ConsentSnapshot = ConsentSnapshot()

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        // The listener is assigned on the main dispatcher, so a load posted earlier may still see
        // the previous listener or null.
        scope.launch {
            listener = callback
        }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            GarsavanLogger.warn(TAG, "setCustomData is not supported on LevelPlay")
        }
    }

    override fun setAdaptiveWidthOverride(widthDp: Int?) {
        // Zero and negative widths are stored as null, which turns adaptive sizing off instead of
        // passing an invalid width to LevelPlay.
        adaptiveWidthDpOverride = widthDp?.takeIf { it > 0 }
    }

    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    override fun load() {
        load(AndroidHandler.createHandler())
    }

    /**
     * Loads the ad with a [Handler] for callback dispatch.
     *
     * Consent capture, view teardown, and `loadAd` all run on `scope` (main
     * dispatcher), so the calling thread does not matter. Listener callbacks
     * are posted to [handler].
     */
    private fun load(handler: Handler) {
        scope.launch {
            // Capture point for the consent reported with the load result and,
            // via servedConsent, with revenue of the served ad.
            val adLoadId = uniqueIdGenerator()
            // The capture is taken before the old view is torn down, so it reflects consent at the
            // moment load was requested.
            pendingConsent = consentSnapshotProvider()

            // Tear down any existing ad view before creating a new one.
            levelPlayAdView?.let { existing ->
                existing.destroy()
                // The old view is destroyed and detached before the new one is added, so at most
                // one LevelPlay view is ever a child here and callbacks from the old listener
                // stop.
                removeView(existing)
                levelPlayAdView = null
            }

            val adSize = when (adFormat) {
                GarsavanAdFormatType.BANNER -> {
                    // Adaptive sizing is only applied when a width override has
                    // been set via `setAdaptiveWidthOverride`; otherwise, or if
                    // no adaptive size is returned, fall back to BANNER.
                    val overrideWidth = adaptiveWidthDpOverride
                    // For example, an override of 320 asks LevelPlay for an adaptive size 320 dp
                    // wide; a null override or a null adaptive result gives BANNER.
                    overrideWidth?.let { LevelPlayAdSize.createAdaptiveAdSize(context, it) } ?: LevelPlayAdSize.BANNER
                }
                GarsavanAdFormatType.MREC -> LevelPlayAdSize.MEDIUM_RECTANGLE
                else -> throw IllegalStateException("Unsupported ad format: $adFormat")
            }

            val configBuilder = LevelPlayBannerAdView.Config.Builder().setAdSize(adSize)
            // The field is read once into a local so a setPlacement call from another thread
            // cannot change it between the null check and its use.
            val placementName = placement
            if (placementName != null) {
                configBuilder.setPlacementName(placementName)
            }
            val config = configBuilder.build()

            val newAdView = adViewProvider(adUnitId, config)
            // The listener is attached before loadAd so no load callback can arrive without it.
            newAdView.setBannerListener(createAdListener(adLoadId, handler))
            levelPlayAdView = newAdView
            // Transparent background so the parent shows through the ad view.
            newAdView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            newAdView.loadAd()
            // MATCH_PARENT width lets the ad fill this container; WRAP_CONTENT height keeps the
            // container as tall as the ad's own size.
            addView(newAdView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun createAdListener(
        adLoadId: String,
        handler: Handler,
    ): LevelPlayBannerAdViewListener =
        object : LevelPlayBannerAdViewListener {
            /**
             * Once-per-fill gate so a duplicate `onAdDisplayed` for the same
             * load does not report revenue twice.
             */
            @Volatile
            private var displayReportedForFill = false

            override fun onAdLoaded(info: LevelPlayAdInfo) {
                // Each successful load or refresh is a new fill, so the revenue gate is reopened
                // here and the next onAdDisplayed reports again.
                displayReportedForFill = false
                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                // Promote the in-flight capture to served state, then eagerly
                // refresh the in-flight slot.
                val snapshot = pendingConsent
                // Revenue reported from onAdDisplayed uses servedConsent, so it matches the
                // consent that was reported with this fill's load success, not any capture taken
                // later.
                servedConsent = snapshot
                eventTracker.trackLoadSuccess(ad, snapshot)
                // The slot is refreshed right away so the next auto-refresh result, which arrives
                // without a new load() call, carries a fresh consent capture rather than the one
                // already reported.
                pendingConsent = consentSnapshotProvider()
                // Callbacks are posted through handler, and listener is read only when the post
                // runs, so it goes to whatever listener is set at that time.
                handler.post { listener?.onAdLoadSuccess(ad.toGarsavanAd()) }
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                val message = "$formatLabel ad load failed: ${error.errorMessage}"
                // The consent reported here is the capture still pending for this attempt;
                // servedConsent is left alone, so revenue from an ad shown earlier keeps its own
                // consent.
                eventTracker.trackLoadFailed(adUnitId, adLoadId, message, pendingConsent)
                // Refresh the in-flight capture for a future attempt.
                pendingConsent = consentSnapshotProvider()
                handler.post {
                    listener?.onAdLoadFailed(
                        GarsavanAdError(
                            message,
                            adUnitId,
                            error.errorCode,
                        ),
                    )
                }
            }

            override fun onAdDisplayed(info: LevelPlayAdInfo) {
                // A later duplicate onAdDisplayed for the same fill returns here, so trackRevenue
                // and onAdRevenuePaid run at most once per fill; only onAdLoaded clears the flag.
                if (displayReportedForFill) {
                    GarsavanLogger.debug(
                        TAG,
                        "Duplicate onAdDisplayed for the current fill ignored (MET-12675): $adUnitId (${adFormat.name})",
                    )
                    return
                }
                displayReportedForFill = true

                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                eventTracker.trackRevenue(ad, servedConsent)
                handler.post { listener?.onAdRevenuePaid(ad.toGarsavanAd()) }
            }

            override fun onAdClicked(info: LevelPlayAdInfo) {
                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                eventTracker.trackClicked(ad)
                handler.post { listener?.onAdClicked(ad.toGarsavanAd()) }
            }

            override fun onAdExpanded(info: LevelPlayAdInfo) {}

            override fun onAdCollapsed(info: LevelPlayAdInfo) {}

            override fun onAdLeftApplication(info: LevelPlayAdInfo) {}

            override fun onAdDisplayFailed(
                info: LevelPlayAdInfo,
                error: LevelPlayAdError,
            ) {
            }
        }

    override fun startAutoRefresh() {
        scope.launch {
            levelPlayAdView?.resumeAutoRefresh()
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            levelPlayAdView?.pauseAutoRefresh()
        }
    }

    // Teardown runs on the main dispatcher, which queues it behind any earlier load; after it
    // runs, the auto-refresh calls do nothing until load is called again.
    override fun destroy() {
        scope.launch {
            levelPlayAdView?.let { adView ->
                adView.destroy()
                removeView(adView)
                levelPlayAdView = null
            }
        }
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch(block = LevelPlayAdViewSetExtraParameterForKeyClosure())
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch(block = LevelPlayAdViewSetLocalExtraParameterForKeyClosure())
    }
}
