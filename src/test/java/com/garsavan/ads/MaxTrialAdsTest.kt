package com.garsavan.ads

import android.os.Looper
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.backend.GarsavanBackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * G5 and G6 with MAX for a trial user: the strategy's ad units load (never the publisher's), the show takes the
 * highest CPM among the ready ads, the rewarded slot also takes a better interstitial (swapRvInter) and then
 * grants the reward on hidden, and a rewarded ad grants its own reward.
 */
@RunWith(RobolectricTestRunner::class)
class MaxTrialAdsTest {

    @Test
    fun trialInterstitialAndRewarded() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        // inter-high has no fill, so inter-mid at CPM 12 is the best ready interstitial.
        AppLovinStandIn.setFill("inter-mid", 0.012)
        AppLovinStandIn.setFill("inter-fallback", 0.001)
        AppLovinStandIn.setFill("rv-high", 0.008)
        AppLovinStandIn.setFill("rv-fallback", 0.002)
        host.backend.addApp(
            APP_ID,
            GarsavanBackendStandIn.App(
                API_KEY, holdoutPercent = 0, swapRvInter = true,
                adUnits = listOf(
                    GarsavanBackendStandIn.AdUnit("interstitial", "inter-high", "applovin", 20.0),
                    GarsavanBackendStandIn.AdUnit("interstitial", "inter-mid", "applovin", 10.0),
                    GarsavanBackendStandIn.AdUnit("interstitial", "inter-fallback", "applovin", 0.5, isFallback = true),
                    GarsavanBackendStandIn.AdUnit("rewarded", "rv-high", "applovin", 8.0),
                    GarsavanBackendStandIn.AdUnit("rewarded", "rv-fallback", "applovin", 0.5, isFallback = true),
                ),
            ),
        )
        val response = host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-sdk-key"))
        assertEquals(GarsavanUserGroup.TRIAL, response.smartFloors!!.userGroup)
        host.awaitStrategy()
        val ads = GarsavanSdk.ads
        val activity = host.activity.get()
        // After the fills, the main looper is idled so their callbacks posted there have run
        // before anything checks readiness.
        fun awaitFills(vararg units: String) {
            host.runUntil { units.all { unit -> AppLovinStandIn.requests().any { it.adUnitId == unit && it.filled } } }
            shadowOf(Looper.getMainLooper()).idle()
        }

        val load = AdCallbacks()
        // In trial mode this loads the strategy's interstitial units under the publisher's id.
        ads.loadInterstitial("pub-inter", load)
        awaitFills("inter-mid", "inter-fallback")
        host.runUntil { load.calls.isNotEmpty() }
        assertTrue(ads.isInterstitialReady("pub-inter"))
        val inter = AdCallbacks()
        ads.showInterstitial(activity, "pub-inter", null, null, inter)
        host.runUntil { inter.calls.size == 4 }
        assertEquals(listOf("shown", "revenue 0.012", "clicked", "hidden").map { "$it inter-mid" }, inter.calls)

        // The interstitial reloads after its show; it is the best ad again when the rewarded slot is shown.
        host.runUntil { AppLovinStandIn.requests().count { it.adUnitId == "inter-mid" && it.filled } == 2 }
        // Only later loads are affected; the already loaded inter-mid stays ready.
        AppLovinStandIn.removeFill("inter-mid")
        ads.loadRewarded("pub-rv", load)
        awaitFills("rv-high", "rv-fallback")
        // The second load call is the rewarded slot's.
        host.runUntil { load.calls.size == 2 && ads.isRewardedReady("pub-rv") }
        val swapped = AdCallbacks()
        ads.showRewarded(activity, "pub-rv", null, null, swapped)
        host.runUntil { swapped.calls.size == 5 }
        // With swapRvInter, the interstitial at CPM 12 beats rv-high at CPM 8 and takes the
        // rewarded slot, and the reward is still granted.
        assertEquals(listOf("shown", "revenue 0.012", "clicked", "rewarded", "hidden").map { "$it inter-mid" }, swapped.calls)

        val rewarded = AdCallbacks()
        ads.showRewarded(activity, "pub-rv", null, null, rewarded)
        host.runUntil { rewarded.calls.size == 5 }
        assertEquals(listOf("shown", "revenue 0.008", "clicked", "rewarded", "hidden").map { "$it rv-high" }, rewarded.calls)
        // Publisher unit ids are never requested from MAX in trial mode.
        assertTrue(AppLovinStandIn.requests().none { it.adUnitId.startsWith("pub-") })
    }
}
