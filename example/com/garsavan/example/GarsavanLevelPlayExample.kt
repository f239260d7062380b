package com.garsavan.example

import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.backend.GarsavanBackendStandIn.AdUnit
import com.unity3d.mediation.LevelPlayStandIn
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host app with ads through LevelPlay (its stand-in, stubs/com/unity3d/mediation), under Robolectric:
 * `mvn -q -Pexample test`. The user here is in the trial group; [GarsavanLevelPlayHoldoutExample] runs the
 * full-screen ads as a holdout user, in its own process.
 */
@RunWith(RobolectricTestRunner::class)
class GarsavanLevelPlayExample {

    @Test
    fun run() = ExampleAdsHost(
        GarsavanBackendStandIn.App(
            ExampleAdsHost.API_KEY, holdoutPercent = 0,
            adUnits = listOf(
                AdUnit("interstitial", "lp-inter-high", "levelplay", 9.0),
                AdUnit("interstitial", "lp-inter-fallback", "levelplay", 0.5, isFallback = true),
                AdUnit("rewarded", "lp-rv-high", "levelplay", 12.0),
                AdUnit("rewarded", "lp-rv-fallback", "levelplay", 1.0, isFallback = true),
            ),
        ),
    ).use { host ->
        println("== LevelPlay, trial user ==")
        // What LevelPlay's ad network answers (the stand-in's rules); each ad reports the country BR.
        LevelPlayStandIn.setFill("lp-inter-high", 0.011, "ironSource")
        LevelPlayStandIn.setFill("lp-inter-fallback", 0.0012, "Google AdMob")
        LevelPlayStandIn.setFill("lp-rv-high", 0.016, "Unity Ads")
        LevelPlayStandIn.setFill("lp-rv-fallback", 0.003, "Google AdMob")
        LevelPlayStandIn.setFill("lp-banner", 0.0005, "ironSource")
        LevelPlayStandIn.setFill("lp-mrec", 0.0018, "Liftoff")
        LevelPlayStandIn.setCountry("BR")

        // G8: the consent the app collected, set before the SDK starts.
        GarsavanAds.privacySettings.setHasUserConsent(true, host.activity)
        GarsavanAds.privacySettings.setDoNotSell(false, host.activity)

        host.initialize(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.LevelPlay, "example-levelplay-app-key"), "player-9")
        val request = LevelPlayStandIn.initRequest()
        println("   LevelPlay initialized=${LevelPlayStandIn.isInitialized()} with app key ${request.appKey}, user ${request.userId}")

        // Builds a wait condition per ad unit over LevelPlay's request log, matching an entry such
        // as "lp-inter-high ... filled". The space after the id keeps a longer id with the same
        // prefix from matching.
        val filled = { adUnitId: String -> { LevelPlayStandIn.requests().any { it.startsWith("$adUnitId ") && it.endsWith(" filled") } } }
        println("G5 interstitial (the app's ad unit is only a name for a trial user):")
        // Without readyWhen the show would start at the first load callback; this holds it until
        // lp-inter-high has filled.
        host.interstitial("app-interstitial", readyWhen = filled("lp-inter-high"))
        println("G6 rewarded:")
        host.rewarded("app-rewarded", readyWhen = filled("lp-rv-high"))
        println("   LevelPlay ad requests: ${LevelPlayStandIn.requests()}")

        println("G8 privacy: the user withdraws consent and opts out of sale (the ads loaded from now on carry it)")
        GarsavanAds.privacySettings.setHasUserConsent(false, host.activity)
        GarsavanAds.privacySettings.setDoNotSell(true, host.activity)
        println("   LevelPlay consent=${LevelPlayStandIn.consent()} metadata=${LevelPlayStandIn.metaData()}")

        println("G7 banner and MREC:")
        // Must agree with the Duration given to adViews, which advances the main looper by that
        // much to reach each refresh.
        LevelPlayStandIn.setAdViewRefreshMillis(30_000)
        host.adViews("lp-banner", "lp-mrec", Duration.ofSeconds(30))

        host.printAdEvents()
    }
}

/** G5 and G6 through LevelPlay for a user the backend puts in the holdout group: the app's own ad units. */
@RunWith(RobolectricTestRunner::class)
class GarsavanLevelPlayHoldoutExample {

    /**
     * holdoutPercent 100 puts this user in the holdout group, so the app's own ad unit ids are the
     * ones filled below.
     */
    @Test
    fun run() = ExampleAdsHost(GarsavanBackendStandIn.App(ExampleAdsHost.API_KEY, holdoutPercent = 100)).use { host ->
        println("== LevelPlay, holdout user ==")
        LevelPlayStandIn.setFill("app-interstitial", 0.004, "ironSource")
        LevelPlayStandIn.setFill("app-rewarded", 0.012, "Unity Ads")
        host.initialize(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.LevelPlay, "example-levelplay-app-key"), "player-10")

        println("G5 interstitial with the app's bid floor of 2.5 (the ad's CPM is 4.0):")
        // 0.004 per impression is a CPM of 0.004 × 1000 = 4.0, so the floor of 2.5 is below the
        // ad's CPM.
        host.interstitial("app-interstitial", GarsavanAdConfig.Builder().setOverrideBidFloor(2.5).build())
        println("G6 rewarded:")
        host.rewarded("app-rewarded")
        println("   LevelPlay ad requests: ${LevelPlayStandIn.requests()}")
        host.printAdEvents()
    }
}
