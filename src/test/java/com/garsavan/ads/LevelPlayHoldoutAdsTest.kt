package com.garsavan.ads

import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.garsavan.backend.GarsavanBackendStandIn
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayStandIn
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * G5 and G6 with LevelPlay for a holdout user: LevelPlay starts with the app key and user, the publisher's bid
 * floor goes into the ad's Config, the revenue comes from the impression data of the shown ad unit only, and the
 * ad events carry the country the ad reported.
 */
@RunWith(RobolectricTestRunner::class)
class LevelPlayHoldoutAdsTest {

    @Test
    fun holdoutInterstitialAndRewarded() = SdkTestHost().use { host ->
        LevelPlayStandIn.reset()
        LevelPlayStandIn.setFill("pub-inter", 0.004)
        LevelPlayStandIn.setFill("pub-inter-floored", 0.004)
        LevelPlayStandIn.setFill("pub-rv", 0.012)
        LevelPlayStandIn.setCountry("BR")
        // holdoutPercent 100 puts this user in the holdout group.
        host.backend.addApp(APP_ID, GarsavanBackendStandIn.App(API_KEY, holdoutPercent = 100))
        val response = host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.LevelPlay, "lp-app-key"))
        assertEquals(GarsavanUserGroup.HOLDOUT, response.smartFloors!!.userGroup)
        // LevelPlay receives the app key and the SDK's user id.
        assertEquals("lp-app-key $USER_ID", LevelPlayStandIn.initRequest().let { "${it.appKey} ${it.userId}" })
        val ads = GarsavanSdk.ads
        val activity = host.activity.get()

        val load = AdCallbacks()
        ads.loadInterstitial("pub-inter-floored", GarsavanAdConfig.Builder().setOverrideBidFloor(5.0).build(), load)
        ads.loadInterstitial("pub-inter", GarsavanAdConfig.Builder().setOverrideBidFloor(3.0).build(), load)
        host.runUntil { load.calls.size == 2 }
        // The fill is CPM 4 (0.004 per impression × 1000): floor 5.0 gets no fill, floor 3.0
        // fills. Sorted because the two loads can finish in any order.
        assertEquals(listOf("pub-inter floor=3.0 filled", "pub-inter-floored floor=5.0 no fill"), LevelPlayStandIn.requests().sorted())

        val show = AdCallbacks()
        ads.showInterstitial(activity, "pub-inter", null, null, show)
        // Another ad unit's impression reaches the global impression listeners during the show.
        LevelPlayStandIn.reportImpression(LevelPlayAdInfo("lp-banner", 0.5, "ironSource", "c-1", "BID", "BR"), null)
        host.runUntil { show.calls.size == 4 }
        assertEquals(listOf("shown", "revenue 0.004", "clicked", "hidden").map { "$it pub-inter" }, show.calls)

        ads.loadRewarded("pub-rv", load)
        host.runUntil { load.calls.size == 3 }
        ads.showRewarded(activity, "pub-rv", null, null, show)
        // Nine calls are the 4 interstitial calls plus 5 rewarded ones, which add "rewarded"
        // before "hidden".
        host.runUntil { show.calls.size == 9 }
        assertEquals(listOf("shown", "revenue 0.012", "clicked", "rewarded", "hidden").map { "$it pub-rv" }, show.calls.drop(4))

        // Three bid responses: two interstitial loads and one rewarded; revenue only for the two
        // shows.
        host.flushEvents("bidResponse" to 3, "estimatedAdRevenue" to 2)
        // The unfilled bid is left out, since only filled ads are expected to report a country.
        val countries = (host.events("bidResponse") + host.events("estimatedAdRevenue")).filter { it["isFilled"]?.jsonPrimitive?.content != "false" }
        assertEquals(listOf("BR"), countries.map { it["mediationCountryCode"]?.jsonPrimitive?.content }.distinct())
        // Revenue events come in show order: interstitial, then rewarded.
        assertEquals(listOf("0.004", "0.012"), host.events("estimatedAdRevenue").map { it["totalAmount"]?.jsonPrimitive?.content })
    }
}
