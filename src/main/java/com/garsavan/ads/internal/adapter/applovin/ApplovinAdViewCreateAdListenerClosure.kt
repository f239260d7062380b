package com.garsavan.ads.internal.adapter.applovin

import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.util.GarsavanLogger

/**
 * Bridges AppLovin ad-view callbacks for one load (identified by [adLoadId]) to the
 * [ApplovinAdView]'s event tracker and listener. App callbacks are posted on [handler].
 */
internal class ApplovinAdViewCreateAdListenerClosure(
    private val adLoadId: String,
    private val view: ApplovinAdView,
    private val handler: Handler,
) : MaxAdViewAdListener {

    /** Whether `onAdDisplayed` was already seen for the current fill; reset on each load. */
    @Volatile
    private var displayReportedForFill = false

    override fun onAdLoaded(ad: MaxAd) {
        // Each new fill gets a reset here, so the next first onAdDisplayed is counted again.
        displayReportedForFill = false
        val snapshot = ad.toGarsavanAdInternal(adLoadId, adLoadId)
        // The consent captured before this load becomes the served consent; a fresh
        // snapshot is then taken for the next load.
        val adLoadConsent = view.pendingConsent
        // The served consent has to be set from the pending snapshot before that snapshot is
        // replaced. Otherwise the load would be credited to the consent taken for the next load.
        view.servedConsent = adLoadConsent
        view.eventTracker.trackLoadSuccess(snapshot, adLoadConsent)
        // The refresh comes after tracking so the load-success event carries the consent that was
        // in force when the load was requested.
        view.pendingConsent = view.consentSnapshotProvider()
        handler.post {
            view.listener?.onAdLoadSuccess(snapshot.toGarsavanAd())
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val errorMessage = "${view.formatLabel} ad load failed: ${error.message}"
        view.eventTracker.trackLoadFailed(
            adUnitId,
            adLoadId,
            errorMessage,
            view.pendingConsent,
            error.requestLatencyMillis,
        )
        // Same consent refresh as in `onAdLoaded` above.
        view.pendingConsent = view.consentSnapshotProvider()
        handler.post {
            view.listener?.onAdLoadFailed(
                GarsavanAdError(
                    errorMessage,
                    adUnitId,
                    error.code,
                ),
            )
        }
    }

    /**
     * Display only updates the fill flag and logs. No tracker or listener call is made here.
     */
    override fun onAdDisplayed(ad: MaxAd) {
        // Only the first `onAdDisplayed` per fill is taken; duplicates are logged and dropped.
        if (displayReportedForFill) {
            GarsavanLogger.debug(
                "ApplovinAdView",
                "Duplicate onAdDisplayed for the current fill ignored (known AppLovin " +
                    "double-fire, MET-12675): ${view.adUnitId} (${view.adFormat.name})",
            )
            return
        }
        displayReportedForFill = true
        GarsavanLogger.debug(
            "ApplovinAdView",
            "onAdDisplayed: first for the current fill (${view.adUnitId})",
        )
    }

    override fun onAdClicked(ad: MaxAd) {
        // The load id is passed for both identifiers, so every event from this closure shares the
        // one id.
        val snapshot = ad.toGarsavanAdInternal(adLoadId, adLoadId)
        view.eventTracker.trackClicked(snapshot)
        handler.post {
            view.listener?.onAdClicked(snapshot.toGarsavanAd())
        }
    }

    /**
     * A display failure is tracked but never forwarded to the listener.
     */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        val snapshot = ad.toGarsavanAdInternal(adLoadId, adLoadId)
        val errorMessage = "${view.formatLabel} ad display failed: ${error.message}"
        view.eventTracker.trackDisplayFailed(snapshot, errorMessage)
    }

    /** Not used for ad views. */
    override fun onAdHidden(ad: MaxAd) { /* no-op */ }

    /** Not used; required by `MaxAdViewAdListener`. */
    override fun onAdCollapsed(ad: MaxAd) { /* no-op */ }

    /** Not used; required by `MaxAdViewAdListener`. */
    override fun onAdExpanded(ad: MaxAd) { /* no-op */ }
}
