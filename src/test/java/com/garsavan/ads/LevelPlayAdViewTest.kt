package com.garsavan.ads

import android.os.Looper
import android.widget.LinearLayout
import com.garsavan.GarsavanSdk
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
import org.robolectric.Shadows.shadowOf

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
        val looper = shadowOf(Looper.getMainLooper())
        GarsavanAds.privacySettings.setHasUserConsent(true, activity)
        GarsavanAds.privacySettings.setDoNotSell(true, activity)
        assertEquals(true to mapOf("do_not_sell" to "true"), LevelPlayStandIn.consent() to LevelPlayStandIn.metaData())

        val banner = GarsavanSdk.ads.createBannerAdView("banner-1")
        val mrec = GarsavanSdk.ads.createMrecAdView("mrec-1")
        val bannerCalls = AdCallbacks()
        val mrecCalls = AdCallbacks()
        banner.setListener(bannerCalls)
        mrec.setListener(mrecCalls)
        banner.setAdaptiveWidthOverride(360)
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(mrec)
        })
        banner.load()
        mrec.load()
        host.runUntil { bannerCalls.calls.size == 3 && mrecCalls.calls.size == 3 }
        assertEquals(listOf("loaded", "revenue 5.0E-4", "clicked").map { "$it banner-1" }, bannerCalls.calls)
        assertEquals(listOf("loaded", "revenue 0.002", "clicked").map { "$it mrec-1" }, mrecCalls.calls)
        val density = activity.resources.displayMetrics.density
        assertEquals(listOf(60, 250), listOf(banner, mrec).map { Math.round(it.height / density) })

        looper.idleFor(Duration.ofSeconds(10))
        host.runUntil { bannerCalls.calls.size == 6 && mrecCalls.calls.size == 6 }
        banner.stopAutoRefresh()
        looper.idleFor(Duration.ofSeconds(10))
        host.runUntil { mrecCalls.calls.size == 9 }
        banner.destroy()
        mrec.destroy()
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(listOf(0, 0, 6, 9), listOf(banner.childCount, mrec.childCount, bannerCalls.calls.size, mrecCalls.calls.size))

        host.flushEvents("bidResponse" to 5, "estimatedAdRevenue" to 5)
        val consent = (host.events("bidResponse") + host.events("estimatedAdRevenue"))
            .map { event -> listOf("hasUserConsent", "doNotSell").map { event[it]?.jsonPrimitive?.content } }
        assertEquals(listOf(listOf("true", "true")), consent.distinct())
    }
}
