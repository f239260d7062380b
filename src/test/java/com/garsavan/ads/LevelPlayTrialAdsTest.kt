package com.garsavan.ads

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.backend.GarsavanBackendStandIn
import com.unity3d.mediation.LevelPlayStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * G2 and G6 with LevelPlay for a trial user: the strategy is fetched and its best rewarded ad is shown and rewards.
 * A LevelPlay ad requests the override floor it has at its first load.
 */
@RunWith(RobolectricTestRunner::class)
class LevelPlayTrialAdsTest {

    @Test
    fun trialRewarded() = SdkTestHost().use { host ->
        LevelPlayStandIn.reset()
        LevelPlayStandIn.setFill("rv-high", 0.02)
        LevelPlayStandIn.setFill("rv-fallback", 0.002)
        host.backend.addApp(
            APP_ID,
            GarsavanBackendStandIn.App(
                API_KEY, holdoutPercent = 0,
                adUnits = listOf(
                    GarsavanBackendStandIn.AdUnit("rewarded", "rv-high", "levelplay", 15.0),
                    GarsavanBackendStandIn.AdUnit("rewarded", "rv-fallback", "levelplay", 1.0, isFallback = true),
                ),
            ),
        )
        val response = host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.LevelPlay, "lp-app-key"))
        // holdoutPercent 0 puts the user in the trial group.
        assertEquals(GarsavanUserGroup.TRIAL, response.smartFloors!!.userGroup)
        assertTrue(LevelPlayStandIn.isInitialized())
        // The strategy must be in place before the load, or the publisher's unit would be loaded
        // instead of the strategy's.
        host.awaitStrategy()

        val calls = AdCallbacks()
        GarsavanSdk.ads.loadRewarded("pub-rv", calls)
        // Strategy units are requested without an override floor, so the request reads
        // "floor=null".
        host.runUntil { calls.calls.isNotEmpty() && "rv-high floor=null filled" in LevelPlayStandIn.requests() }
        assertTrue(GarsavanSdk.ads.isRewardedReady("pub-rv"))
        GarsavanSdk.ads.showRewarded(host.activity.get(), "pub-rv", null, null, calls)
        host.runUntil { calls.calls.size == 6 }
        // The first call is the load callback, and which unit reports it is not fixed, so it is
        // dropped; 6 is 1 load plus 5 show calls.
        assertEquals(listOf("shown", "revenue 0.02", "clicked", "rewarded", "hidden").map { "$it rv-high" }, calls.calls.drop(1))
        // In trial mode the publisher's unit id is never requested from LevelPlay.
        assertTrue(LevelPlayStandIn.requests().none { it.startsWith("pub-rv") })
    }

    @Test
    fun floorUpdatedBeforeTheFirstLoadIsTheOneRequested() {
        LevelPlayStandIn.reset()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // No SdkTestHost here: the adapters are built directly with a 1.0 floor.
        val rewarded = LevelPlayRewardedAd(context, "rv", bidFloor = 1.0)
        val interstitial = LevelPlayInterstitialAd(context, "inter", bidFloor = 1.0)
        // The floor changes from 1.0 to 30.0 before any load, and the request must carry 30.0.
        rewarded.updateBidFloor(1.0, 30.0)
        interstitial.updateBidFloor(1.0, 30.0)
        // Unconfined runs the coroutine on this thread up to its first suspension; idling the main
        // looper then runs whatever was posted there.
        CoroutineScope(Dispatchers.Unconfined).launch { rewarded.loadAd("load-1", "request-1") }
        CoroutineScope(Dispatchers.Unconfined).launch { interstitial.loadAd("load-2", "request-1") }
        shadowOf(Looper.getMainLooper()).idle()
        // LevelPlay is not initialized here, so neither fills; each request is kept with its floor.
        assertEquals(listOf("rv floor=30.0 no fill", "inter floor=30.0 no fill"), LevelPlayStandIn.requests())
    }
}
