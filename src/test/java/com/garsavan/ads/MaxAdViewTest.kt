package com.garsavan.ads

import android.os.Looper
import android.widget.LinearLayout
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.backend.GarsavanBackendStandIn
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * G7 with MAX: a banner and an MREC are created, given placement, extras and custom data, loaded in an Activity
 * (the banner adaptive), refreshed by auto-refresh until it is stopped, and destroyed; load, revenue and click
 * reach the app and the backend.
 */
@RunWith(RobolectricTestRunner::class)
class MaxAdViewTest {

    @Test
    fun bannerAndMrec() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        AppLovinStandIn.setFill("banner-1", 0.0005)
        AppLovinStandIn.setFill("mrec-1", 0.002)
        AppLovinStandIn.setAdViewRefreshMillis(10_000)
        host.backend.addApp(APP_ID, GarsavanBackendStandIn.App(API_KEY, holdoutPercent = 0))
        host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-sdk-key"))
        val activity = host.activity.get()
        val looper = shadowOf(Looper.getMainLooper())

        val banner = GarsavanSdk.ads.createBannerAdView("banner-1")
        val mrec = GarsavanSdk.ads.createMrecAdView("mrec-1")
        val bannerCalls = AdCallbacks()
        val mrecCalls = AdCallbacks()
        banner.setListener(bannerCalls)
        mrec.setListener(mrecCalls)
        banner.setPlacement("home")
        banner.setExtraParameterForKey("theme", "dark")
        banner.setLocalExtraParameterForKey("amazon_slot", 7)
        banner.setCustomData("level=3")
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
        val maxBanner = (banner as ApplovinAdView).maxAdView!!
        assertEquals("home level=3", "${maxBanner.placement} ${maxBanner.customData}")
        assertEquals(mapOf("theme" to "dark", "adaptive_banner" to "true"), maxBanner.extraParameters)
        assertEquals("home", bannerCalls.ads[0].placementTag)
        // The adaptive banner is as high as MAX's adaptive size for the screen's width; the MREC is 250 dp.
        val density = activity.resources.displayMetrics.density
        val widthDp = (banner.width / density).toDouble()
        assertEquals(GarsavanSdk.ads.max.getAdaptiveBannerHeight(widthDp), (banner.height / density).toDouble(), 1.0)
        assertEquals(250.0, (mrec.height / density).toDouble(), 1.0)

        // Auto-refresh: both reload after 10 s; with the banner's refresh stopped, only the MREC does.
        looper.idleFor(Duration.ofSeconds(10))
        host.runUntil { bannerCalls.calls.size == 6 && mrecCalls.calls.size == 6 }
        banner.stopAutoRefresh()
        looper.idleFor(Duration.ofSeconds(10))
        host.runUntil { mrecCalls.calls.size == 9 }
        assertEquals(6, bannerCalls.calls.size)
        assertEquals("true", maxBanner.extraParameters["allow_pause_auto_refresh_immediately"])

        banner.destroy()
        mrec.destroy()
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(listOf(0, 0, 6, 9), listOf(banner.childCount, mrec.childCount, bannerCalls.calls.size, mrecCalls.calls.size))

        host.flushEvents("estimatedAdRevenue" to 5, "adClicked" to 5)
        val units = { type: String -> host.events(type).map { it["cpmFloorAdUnitId"]?.jsonPrimitive?.content }.sortedBy { it } }
        assertEquals(listOf("banner-1", "banner-1", "mrec-1", "mrec-1", "mrec-1"), units("estimatedAdRevenue"))
        assertEquals(units("estimatedAdRevenue"), units("adClicked"))
    }
}
