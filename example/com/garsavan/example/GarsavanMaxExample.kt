package com.garsavan.example

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.backend.GarsavanBackendStandIn.AdUnit
import com.garsavan.internal.backend.model.ApplovinMediationSettings
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host app with ads through AppLovin MAX (its stand-in, stubs/com/applovin), under Robolectric:
 * `mvn -q -Pexample test`. The user here is in the trial group: the SDK's strategy picks the ad units.
 * [GarsavanMaxHoldoutExample] runs the full-screen ads as a holdout user, in its own process.
 */
@RunWith(RobolectricTestRunner::class)
class GarsavanMaxExample {

    @Test
    fun run() = ExampleAdsHost(
        GarsavanBackendStandIn.App(
            ExampleAdsHost.API_KEY, holdoutPercent = 0,
            adUnits = listOf(
                AdUnit("interstitial", "max-inter-high", "applovin", 12.0),
                AdUnit("interstitial", "max-inter-mid", "applovin", 6.0),
                AdUnit("interstitial", "max-inter-fallback", "applovin", 0.5, isFallback = true),
                AdUnit("rewarded", "max-rv-high", "applovin", 15.0),
                AdUnit("rewarded", "max-rv-fallback", "applovin", 1.0, isFallback = true),
            ),
        ),
    ).use { host ->
        println("== AppLovin MAX, trial user ==")
        // What MAX's ad network answers (the stand-in's rules): a revenue per ad unit, none for max-inter-high.
        AppLovinStandIn.setFill("max-inter-mid", 0.0075, "AppLovin")
        // max-inter-high gets no fill, so of the interstitial units only max-inter-mid (0.0075 per
        // impression, CPM 7.5) and the fallback (0.0009, CPM 0.9) can load.
        AppLovinStandIn.setFill("max-inter-fallback", 0.0009, "Google AdMob")
        AppLovinStandIn.setFill("max-rv-high", 0.02, "Unity Ads")
        AppLovinStandIn.setFill("max-rv-fallback", 0.002, "Google AdMob")
        AppLovinStandIn.setFill("max-banner", 0.0004, "AppLovin")
        AppLovinStandIn.setFill("max-mrec", 0.0015, "Meta Audience Network")
        AppLovinStandIn.setCountryCode("DE")
        AppLovinStandIn.setUserGeography(ConsentFlowUserGeography.GDPR)
        AppLovinStandIn.setSupportedCmp(true)

        // G8: the consent the app collected, set before the SDK starts.
        GarsavanAds.privacySettings.setHasUserConsent(true, host.activity)
        GarsavanAds.privacySettings.setDoNotSell(false, host.activity)

        host.initialize(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "example-max-sdk-key"), "player-7")
        val sdk = AppLovinSdk.getInstance(host.activity)
        println("   MAX initialized=${sdk.isInitialized} with key ${AppLovinStandIn.initializationConfiguration(host.activity).sdkKey}, user ${sdk.settings.userIdentifier}")

        // A trial user's ad comes from the strategy's ad units; the show takes the highest CPM among those loaded.
        val filled = { adUnitId: String -> { AppLovinStandIn.requests().any { it.adUnitId == adUnitId && it.filled } } }
        println("G5 interstitial (the app's ad unit is only a name for a trial user):")
        // Waits until max-inter-mid, the highest-CPM unit that can fill, has filled, so the show
        // does not run at the first load callback.
        host.interstitial("app-interstitial", readyWhen = filled("max-inter-mid"))
        println("G6 rewarded:")
        host.rewarded("app-rewarded", readyWhen = filled("max-rv-high"))
        println("   MAX ad requests: ${AppLovinStandIn.requests()}")

        println("G8 privacy: the user withdraws consent and opts out of sale (the ads loaded from now on carry it)")
        GarsavanAds.privacySettings.setHasUserConsent(false, host.activity)
        GarsavanAds.privacySettings.setDoNotSell(true, host.activity)
        println("   MAX privacy: hasUserConsent=${AppLovinPrivacySettings.hasUserConsent(host.activity)} doNotSell=${AppLovinPrivacySettings.isDoNotSell(host.activity)}")

        println("G7 banner and MREC:")
        // Matches the 30 s Duration given to adViews, which moves the looper clock by that much
        // for each refresh.
        AppLovinStandIn.setAdViewRefreshMillis(30_000)
        host.adViews("max-banner", "max-mrec", Duration.ofSeconds(30))

        println("G9 GarsavanSdk.ads.max:")
        val max = GarsavanSdk.ads.max
        // These settings are all made before the last interstitial, so that load runs with this
        // extra parameter, the muted flag and the rest.
        max.setExtraParameter("disable_b2b_ad_unit_ids", "max-inter-mid")
        max.setMuted(true)
        max.trackEvent("purchase", mapOf("sku" to "gems_100"))
        max.showMediationDebugger()
        max.setAdReviewCreativeIdListener { creativeId, ad -> println("   ad review: creative $creativeId for ${ad.adUnitId}") }
        // The callback's String? carries the error and is null on success. A non-null marker is
        // needed to tell "not called yet" apart from a null result.
        var cmp: String? = "pending"
        max.showCmpForExistingUserWithCallback { cmp = it }
        // Also returns after 20 s without the callback; cmp then still reads "pending".
        host.runUntil { cmp != "pending" }
        println("   isSuccessfullyInitialized=${max.isSuccessfullyInitialized()} countryCode=${max.getCountryCode()} isTablet=${max.isTablet()}")
        println("   isMuted=${max.isMuted()} adaptiveBannerHeight(360 dp)=${max.getAdaptiveBannerHeight(360.0)}")
        println("   consent: hasUserConsent=${max.hasUserConsent()} isUserConsentSet=${max.isUserConsentSet()} geography=${max.getConsentFlowUserGeography()} hasSupportedCmp=${max.hasSupportedCmp()} purpose1=${max.getPurposeConsentStatus(1)}")
        println("   CMP flow for an existing user completed, error=$cmp; CMP shows=${AppLovinStandIn.cmpShows(host.activity)}, debugger shows=${AppLovinStandIn.mediationDebuggerShows(host.activity)}")
        println("   MAX settings extras=${sdk.settings.extraParameters} tracked events=${AppLovinStandIn.trackedEvents(host.activity)}")
        // The same app ad unit name as before, now loaded after the MAX settings above.
        host.interstitial("app-interstitial")

        host.printAdEvents()
    }
}

/** G5 and G6 through AppLovin MAX for a user the backend puts in the holdout group: the app's own ad units. */
@RunWith(RobolectricTestRunner::class)
class GarsavanMaxHoldoutExample {

    /**
     * holdoutPercent 100 puts the user in the holdout group, so the app's own ad unit ids are the
     * ones filled.
     */
    @Test
    fun run() = ExampleAdsHost(GarsavanBackendStandIn.App(ExampleAdsHost.API_KEY, holdoutPercent = 100)).use { host ->
        println("== AppLovin MAX, holdout user ==")
        AppLovinStandIn.setFill("app-interstitial", 0.004, "AppLovin")
        AppLovinStandIn.setFill("app-rewarded", 0.012, "Unity Ads")
        // Tells AppLovinStandIn which key the bid-floor extra parameter uses; here it is the SDK's
        // default override key.
        AppLovinStandIn.setBidFloorKey(ApplovinMediationSettings.DEFAULT_OVERRIDE_BID_FLOOR_KEY)
        host.initialize(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "example-max-sdk-key"), "player-8")

        println("G5 interstitial with the app's bid floor of 6.0 (above the ad's CPM of 4.0):")
        // The two loads differ only in the floor. 0.004 per impression is a CPM of 4.0, below 6.0
        // and above 2.5. interstitial still tries the show after a failed load and waits for
        // hidden or show-failed.
        host.interstitial("app-interstitial", GarsavanAdConfig.Builder().setOverrideBidFloor(6.0).build())
        println("G5 interstitial with the app's bid floor of 2.5:")
        host.interstitial("app-interstitial", GarsavanAdConfig.Builder().setOverrideBidFloor(2.5).build())
        println("G6 rewarded:")
        host.rewarded("app-rewarded")
        println("   MAX ad requests: ${AppLovinStandIn.requests()}")
        host.printAdEvents()
    }
}
