package com.garsavan.ads

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.internal.backend.model.ApplovinMediationSettings
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * G5 and G8 with MAX for a holdout user: the publisher's ad unit loads with its GarsavanAdConfig bid floor, the
 * show reaches every callback, the show fails when MAX is not initialized, when no ad is ready and when MAX
 * cannot display it, and the ad events carry the consent in force when the ad loaded.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHoldoutInterstitialTest {

    @Test
    fun holdoutInterstitial() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        AppLovinStandIn.setBidFloorKey(ApplovinMediationSettings.DEFAULT_OVERRIDE_BID_FLOOR_KEY)
        AppLovinStandIn.setFill("pub-inter", 0.01)
        AppLovinStandIn.setFill("broken-inter", 0.02)
        // broken-inter fills but fails at display with this message.
        AppLovinStandIn.setDisplayFailure("broken-inter", "renderer crashed")
        AppLovinStandIn.setFill("strategy-inter", 0.05)
        host.backend.addApp(
            APP_ID,
            GarsavanBackendStandIn.App(
                API_KEY, holdoutPercent = 100,
                adUnits = listOf(GarsavanBackendStandIn.AdUnit("interstitial", "strategy-inter", "applovin", 1.0, isFallback = true)),
            ),
        )
        val activity = host.activity.get()
        host.warmUp()
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(
            activity, GarsavanInitConfig(API_KEY, APP_ID, USER_ID),
            GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-sdk-key"),
        ) { response = it }
        val ads = GarsavanSdk.ads
        val early = AdCallbacks()
        // The show is attempted before init completes and fails synchronously, so there is no wait
        // before the assertion.
        ads.showInterstitial(activity, "pub-inter", null, null, early)
        assertEquals(listOf("showFailed pub-inter: Mediation SDK is not initialized"), early.calls)
        host.runUntil { response != null }
        assertEquals(GarsavanUserGroup.HOLDOUT, response!!.smartFloors!!.userGroup)

        GarsavanAds.privacySettings.setHasUserConsent(true, activity)
        GarsavanAds.privacySettings.setDoNotSell(true, activity)
        // Both flags are passed on to AppLovinPrivacySettings.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity) && AppLovinPrivacySettings.isDoNotSell(activity))

        // The publisher's floor goes with the request: above the ad's CPM (10) no fill, below it a fill.
        val load = AdCallbacks()
        ads.loadInterstitial("pub-inter", GarsavanAdConfig.Builder().setOverrideBidFloor(20.0).build(), load)
        host.runUntil { load.calls.size == 1 }
        assertTrue(load.calls[0], load.calls[0].startsWith("loadFailed pub-inter"))
        ads.loadInterstitial("pub-inter", GarsavanAdConfig.Builder().setOverrideBidFloor(5.0).build(), load)
        host.runUntil { load.calls.size == 2 }
        assertEquals("loaded pub-inter", load.calls[1])
        // The floor goes out as an extra parameter with two decimals: 20.0 becomes "20.00".
        assertEquals(listOf("20.00", "5.00"), AppLovinStandIn.requests().map { it.extraParameters["jC7Fp"] })
        assertTrue(ads.isInterstitialReady("pub-inter"))

        // Consent withdrawn after the load: the revenue event keeps the consent the ad was loaded with.
        GarsavanAds.privacySettings.setHasUserConsent(false, activity)
        val show = AdCallbacks()
        ads.showInterstitial(activity, "pub-inter", "level_end", null, show)
        host.runUntil { "hidden pub-inter" in show.calls }
        assertEquals(listOf("shown", "revenue 0.01", "clicked", "hidden").map { "$it pub-inter" }, show.calls)
        // The tag comes from the show call, and the floor from the load that filled, 5.0, not the
        // failed 20.0.
        assertTrue(show.ads.all { it is GarsavanAdDto && it.placementTag == "level_end" && it.overrideBidFloor == 5.0 })
        assertEquals(false, ads.isInterstitialReady("pub-inter"))

        ads.showInterstitial(activity, "pub-inter", null, null, show)
        ads.loadInterstitial("broken-inter", load)
        // 5 is the 4 show calls plus the "No loaded" failure; 3 loads are the two pub-inter loads
        // plus broken-inter.
        host.runUntil { show.calls.size == 5 && load.calls.size == 3 }
        ads.showInterstitial(activity, "broken-inter", null, null, show)
        host.runUntil { show.calls.size == 6 }
        assertEquals(
            listOf("showFailed pub-inter: Show error: No loaded INTER ad.", "showFailed broken-inter: renderer crashed"),
            show.calls.drop(4),
        )
        // For a holdout user the strategy's unit is never requested.
        assertTrue(AppLovinStandIn.requests().none { it.adUnitId == "strategy-inter" })

        host.flushEvents("bidResponse" to 3, "estimatedAdRevenue" to 1, "adClicked" to 1, "adHidden" to 1, "adShowFailed" to 3)
        // broken-inter's bid is filtered out, leaving the two pub-inter loads in order.
        val bids = host.events("bidResponse").filter { it.str("cpmFloorAdUnitId") == "pub-inter" }
        // Consent was set before both loads, so even the unfilled bid carries it.
        assertEquals(listOf("false 20.0 true true", "true 5.0 true true"), bids.map { it.fields("isFilled", "overrideBidFloor", "hasUserConsent", "doNotSell") })
        assertEquals(listOf("0.01 5.0 true true"), host.events("estimatedAdRevenue").map { it.fields("totalAmount", "overrideBidFloor", "hasUserConsent", "doNotSell") })
        assertEquals(listOf("pub-inter"), host.events("adClicked").map { it.str("cpmFloorAdUnitId") })
    }

    private fun kotlinx.serialization.json.JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    /**
     * A missing key prints as "null" rather than being skipped.
     */
    private fun kotlinx.serialization.json.JsonObject.fields(vararg keys: String) = keys.joinToString(" ") { str(it).toString() }
}
