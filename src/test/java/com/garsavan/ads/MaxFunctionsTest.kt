package com.garsavan.ads

import android.preference.PreferenceManager
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanSdk
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.backend.GarsavanBackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * G9: the `GarsavanSdk.ads.max` functions reach the MAX SDK (settings, consent and CMP, debugger, utilities,
 * event tracking), and the ad-review listener gets the creative id of a shown ad, also sent to the backend.
 */
@RunWith(RobolectricTestRunner::class)
class MaxFunctionsTest {

    @Test
    fun maxFunctions() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        AppLovinStandIn.setCountryCode("DE")
        AppLovinStandIn.setUserGeography(ConsentFlowUserGeography.GDPR)
        AppLovinStandIn.setSupportedCmp(true)
        AppLovinStandIn.setFill("pub-inter", 0.004)
        host.backend.addApp(APP_ID, GarsavanBackendStandIn.App(API_KEY, holdoutPercent = 100))
        host.initializeAds(GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-sdk-key"))
        val activity = host.activity.get()
        val max = GarsavanSdk.ads.max
        val sdk = AppLovinSdk.getInstance(activity)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", "101").commit()

        max.setExtraParameter("test_mode", "true")
        max.setMuted(true)
        max.trackEvent("purchase", mapOf("sku" to "gems"))
        max.showMediationDebugger()
        var cmpResult: String? = "not called"
        max.showCmpForExistingUserWithCallback { cmpResult = it }
        GarsavanAds.privacySettings.setHasUserConsent(true, activity)
        // The CMP callback arrives asynchronously, so the test waits for it.
        host.runUntil { cmpResult != "not called" }

        assertEquals("true", sdk.settings.extraParameters["test_mode"])
        assertEquals(true, max.isMuted() && sdk.settings.isMuted)
        assertEquals(listOf("purchase" to mapOf("sku" to "gems")), AppLovinStandIn.trackedEvents(activity).map { it.key to it.value })
        assertEquals(listOf(1, 1), listOf(AppLovinStandIn.mediationDebuggerShows(activity), AppLovinStandIn.cmpShows(activity)))
        assertEquals(null, cmpResult)
        // The expected values follow the question order: initialized, country, tablet, geography,
        // CMP, consent, consent set, purposes 1 and 2, vendor 1.
        assertEquals(
            listOf(true, "DE", false, ConsentFlowUserGeography.GDPR, true, true, true, true, false, null),
            listOf(
                max.isSuccessfullyInitialized(), max.getCountryCode()?.uppercase(), max.isTablet(), max.getConsentFlowUserGeography(),
                max.hasSupportedCmp(), max.hasUserConsent(), max.isUserConsentSet(), max.getPurposeConsentStatus(1),
                max.getPurposeConsentStatus(2), max.getTcfVendorConsentStatus(1),
            ),
        )
        // Exact match for a 728 dp width: 90 dp.
        assertEquals(90.0, max.getAdaptiveBannerHeight(728.0), 0.0)

        // The ad-review listener hears the creative id of a shown ad.
        val reviews = mutableListOf<String>()
        max.setAdReviewCreativeIdListener { creativeId, ad -> reviews += "$creativeId ${ad.adUnitId}" }
        val calls = AdCallbacks()
        GarsavanSdk.ads.loadInterstitial("pub-inter", calls)
        host.runUntil { calls.calls.size == 1 }
        GarsavanSdk.ads.showInterstitial(activity, "pub-inter", null, null, calls)
        host.runUntil { "hidden pub-inter" in calls.calls }
        val creativeId = calls.ads.last().creativeId
        assertEquals(listOf("$creativeId pub-inter"), reviews)
        // The same creative id is also sent to the backend as its own event.
        host.flushEvents("adReviewCreativeIdGenerated" to 1)
        assertTrue(host.events("adReviewCreativeIdGenerated").single().toString().contains(creativeId!!))
    }
}
