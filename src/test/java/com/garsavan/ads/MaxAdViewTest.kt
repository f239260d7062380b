package com.garsavan.ads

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
        val views = host.loadBannerAndMrec("banner-1", "mrec-1") {
            setPlacement("home")
            setExtraParameterForKey("theme", "dark")
            setLocalExtraParameterForKey("amazon_slot", 7)
            setCustomData("level=3")
        }
        val (banner, mrec, bannerCalls, mrecCalls) = views
        assertEquals(listOf("loaded", "revenue 5.0E-4", "clicked").map { "$it banner-1" }, bannerCalls.calls)
        assertEquals(listOf("loaded", "revenue 0.002", "clicked").map { "$it mrec-1" }, mrecCalls.calls)
        // This cast holds only when the MAX adapter backs the view.
        val maxBanner = (banner as ApplovinAdView).maxAdView!!
        assertEquals("home level=3", "${maxBanner.placement} ${maxBanner.customData}")
        // "adaptive_banner" is added next to the publisher's "theme" extra because the banner is
        // adaptive.
        assertEquals(mapOf("theme" to "dark", "adaptive_banner" to "true"), maxBanner.extraParameters)
        // Local extras keep their type: 7 stays an Int.
        assertEquals(mapOf("amazon_slot" to 7), maxBanner.localExtraParameters)
        // The placement also appears on the GarsavanAd handed to the callbacks.
        assertEquals("home", bannerCalls.ads[0].placementTag)
        // The adaptive banner is as high as MAX's adaptive size for the screen's width; the MREC is 250 dp.
        val density = host.activity.get().resources.displayMetrics.density
        val widthDp = (banner.width / density).toDouble()
        // A tolerance of 1 dp absorbs pixel rounding after dividing by density.
        assertEquals(GarsavanSdk.ads.max.getAdaptiveBannerHeight(widthDp), (banner.height / density).toDouble(), 1.0)
        assertEquals(250.0, (mrec.height / density).toDouble(), 1.0)

        // Auto-refresh: both reload after 10 s; with the banner's refresh stopped, only the MREC does.
        host.refreshThenDestroy(views, Duration.ofSeconds(10))
        // Stopping the banner's refresh sets this extra parameter on the MaxAdView.
        assertEquals("true", maxBanner.extraParameters["allow_pause_auto_refresh_immediately"])
        // 6 calls are two banner loads of 3 each, and 9 are three MREC loads.
        assertEquals(listOf(0, 0, 6, 9), listOf(banner.childCount, mrec.childCount, bannerCalls.calls.size, mrecCalls.calls.size))

        host.flushEvents("estimatedAdRevenue" to 5, "adClicked" to 5)
        val units = { type: String -> host.events(type).map { it["cpmFloorAdUnitId"]?.jsonPrimitive?.content }.sortedBy { it } }
        // Two banner loads and three MREC loads give five revenue events; the list is sorted
        // because event order across units is not fixed.
        assertEquals(listOf("banner-1", "banner-1", "mrec-1", "mrec-1", "mrec-1"), units("estimatedAdRevenue"))
        // Each load clicked once, so the clicks match the revenue events unit for unit.
        assertEquals(units("estimatedAdRevenue"), units("adClicked"))
    }
}
