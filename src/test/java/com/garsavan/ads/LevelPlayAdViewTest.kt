package com.garsavan.ads

import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.backend.GarsavanBackendStandIn
import com.unity3d.mediation.LevelPlayStandIn
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * G7 and G8 with LevelPlay: consent and do-not-sell reach LevelPlay and the ad events; a banner with an adaptive
 * width and an MREC load in an Activity at their sizes, refresh until the banner's refresh is paused, and are
 * destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class LevelPlayAdViewTest {

    @Test
    fun bannerAndMrecWithConsent() = SdkTestHost().use { host ->
        LevelPlayStandIn.reset()
        LevelPlayStandIn.setFill("banner-1", 0.0005)
        LevelPlayStandIn.setFill("mrec-1", 0.002)
        LevelPlayStandIn.setAdViewRefreshMillis(10_000)
        host.backend.addApp(APP_ID, GarsavanBackendStandIn.App(API_KEY, holdoutPercent = 0))
        host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.LevelPlay, "lp-app-key"))
        val activity = host.activity.get()
        GarsavanAds.privacySettings.setHasUserConsent(true, activity)
        GarsavanAds.privacySettings.setDoNotSell(true, activity)
        // Consent goes through as a flag and do-not-sell as the "do_not_sell" metadata string
        // "true".
        assertEquals(true to mapOf("do_not_sell" to "true"), LevelPlayStandIn.consent() to LevelPlayStandIn.metaData())

        val views = host.loadBannerAndMrec("banner-1", "mrec-1") { setAdaptiveWidthOverride(360) }
        val (banner, mrec, bannerCalls, mrecCalls) = views
        // Each load records loaded, revenue and clicked, in that order.
        assertEquals(listOf("loaded", "revenue 5.0E-4", "clicked").map { "$it banner-1" }, bannerCalls.calls)
        assertEquals(listOf("loaded", "revenue 0.002", "clicked").map { "$it mrec-1" }, mrecCalls.calls)
        val density = activity.resources.displayMetrics.density
        // Pixel heights are divided by density and rounded to dp; the banner at adaptive width 360
        // is 60 dp, the MREC 250 dp.
        assertEquals(listOf(60, 250), listOf(banner, mrec).map { Math.round(it.height / density) })

        host.refreshThenDestroy(views, Duration.ofSeconds(10))
        // Destroyed views have no children; 6 calls are two banner loads of 3, and 9 are three
        // MREC loads.
        assertEquals(listOf(0, 0, 6, 9), listOf(banner.childCount, mrec.childCount, bannerCalls.calls.size, mrecCalls.calls.size))

        // Five of each event: two banner loads plus three MREC loads.
        host.flushEvents("bidResponse" to 5, "estimatedAdRevenue" to 5)
        val consent = (host.events("bidResponse") + host.events("estimatedAdRevenue"))
            .map { event -> listOf("hasUserConsent", "doNotSell").map { event[it]?.jsonPrimitive?.content } }
        // distinct() collapses all ten events to one pair, so every one of them carried both flags
        // as "true".
        assertEquals(listOf(listOf("true", "true")), consent.distinct())
    }
}
