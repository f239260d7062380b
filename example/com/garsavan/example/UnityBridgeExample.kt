package com.garsavan.example

import android.os.Looper
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.GarsavanInitCallback
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.example.ExampleAdsHost.Companion.API_KEY
import com.garsavan.example.ExampleAdsHost.Companion.APP_ID
import com.garsavan.unity_bridge.UnityAdReviewListener
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Unity's part, run under Robolectric: `mvn -q -Pexample test`.
 *
 * The Unity engine is not rebuilt: its Activity is a plain Activity set as `UnityPlayer.currentActivity` (the
 * stand-in), and its C# scripts are the static `UnityBridge` calls below, with JSON strings and callback objects
 * made as Unity's AndroidJavaProxy makes them (a java.lang.reflect.Proxy of the callback interface). The Garsavan
 * backend and AppLovin MAX are their stand-ins. Every callback and what reached the stand-ins is printed.
 */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeExample {

    /**
     * Copy-on-write, so awaitCall can iterate the list while a callback appends from another
     * thread, without a ConcurrentModificationException.
     */
    private val calls = CopyOnWriteArrayList<String>()
    // The game starts: Unity's Activity, on an online device, and the backend stand-in.
    private val host by lazy { ExampleAdsHost(GarsavanBackendStandIn.App(apiKey = API_KEY, holdoutPercent = 100)) }

    @Test
    fun run() = host.use {
        val backend = host.backend
        // MAX's rules: revenue per impression for each ad unit; the bid-floor extra parameter the SDK sends.
        AppLovinStandIn.reset()
        // 0.012 per impression is a CPM of 12.0. The rewarded unit's 0.02 is a CPM of 20.0, above
        // the floor of 5.0 it loads with.
        AppLovinStandIn.setFill("unity-inter", 0.012)
        AppLovinStandIn.setFill("unity-rewarded", 0.02, "Mintegral")
        AppLovinStandIn.setFill("unity-banner", 0.001)
        AppLovinStandIn.setFill("unity-mrec", 0.003)
        AppLovinStandIn.setBidFloorKey("jC7Fp")

        // Set before the first UnityBridge call below, since the bridge works with the Activity
        // that Unity exposes here.
        UnityPlayer.currentActivity = host.activity

        // C#: runtime toggles and initialization with MAX.
        UnityBridge.setLogEnabled(true)
        UnityBridge.setRevenueCallbackDelivery("MAIN_THREAD")
        println("native SDK version: ${UnityBridge.getNativeSdkVersion()}")
        // Arguments in order: init config, mediation, init callback, CMP settings, CMP callback
        // and the Unity SDK version. The events' Unity SDK version is printed at the end.
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"$API_KEY","appId":"$APP_ID","userId":"unity-player-7"}""",
            """{"mediationType":"MAX","key":"max-sdk-key","extraInformation":{}}""",
            unityProxy<GarsavanInitCallback>("init"),
            """{"enabled":true,"privacyPolicyUri":"https://example.com/privacy","debugUserGeography":"gdpr"}""",
            unityProxy<GarsavanAdsShowCmpCallback>("cmpFlow"),
            "3.1.0",
        )
        // Nothing further is called until onInit has been recorded.
        awaitCall("init.onInit")
        UnityBridge.setAdReviewCreativeIdListener(unityProxy<UnityAdReviewListener>("adReview"))
        UnityBridge.setHasUserConsent(true)
        UnityBridge.setDoNotSell(false)

        // C#: interstitial, then rewarded with a bid floor (CPM USD).
        UnityBridge.loadInterstitial("unity-inter", unityProxy<GarsavanAdsLoadCallback>("interLoad"))
        // The prefix with its dot matches interLoad's success or failure callback, so a failed
        // load also ends the wait.
        awaitCall("interLoad.")
        println("isInterstitialReady: ${UnityBridge.isInterstitialReady("unity-inter")}")
        UnityBridge.showInterstitial("unity-inter", "level_end", "session=12", unityProxy<GarsavanAdsShowCallback>("interShow"))
        awaitCall("interShow.onAdHidden")
        UnityBridge.setRewardedAdExtraParameter("unity-rewarded", "test_mode", "1")
        UnityBridge.loadRewarded("unity-rewarded", 5.0, unityProxy<GarsavanAdsLoadCallback>("rewardedLoad"))
        awaitCall("rewardedLoad.")
        println("isRewardedReady: ${UnityBridge.isRewardedReady("unity-rewarded")}")
        UnityBridge.showRewarded("unity-rewarded", "double_coins", null, unityProxy<GarsavanAdsShowCallback>("rewardedShow"))
        awaitCall("rewardedShow.onAdHidden")

        // C#: a banner at a named position, then its width, background colour and position.
        UnityBridge.setBannerLocalExtraParameter("unity-banner", "amazon_ad_response", """{"slot":"banner-1"}""")
        UnityBridge.createBannerWithPosition("unity-banner", "BottomCenter", unityProxy<GarsavanAdsAdViewCallback>("banner"))
        UnityBridge.setBannerPlacement("unity-banner", "main_menu")
        UnityBridge.showBanner("unity-banner")
        // The layout is read only after the load callback.
        awaitCall("banner.onAdLoadSuccess")
        println("banner layout at BottomCenter: ${UnityBridge.getBannerLayout("unity-banner")}")
        UnityBridge.setBannerWidth("unity-banner", 300f)
        UnityBridge.setBannerBackgroundColor("unity-banner", "#FF336699")
        UnityBridge.updateBannerPosition("unity-banner", "TopCenter")
        // Runs what these updates posted to the main looper before the layout is read.
        idle()
        println("banner layout at TopCenter, 300 dp wide: ${UnityBridge.getBannerLayout("unity-banner")}")
        println("adaptive banner height for 360 dp: ${UnityBridge.getAdaptiveBannerHeight(360.0)}")
        // The next banner reuses this ad unit id, so this one is destroyed first.
        UnityBridge.destroyBanner("unity-banner")
        // A banner at coordinates (dp from the top left of the safe area).
        UnityBridge.createBannerWithCoords("unity-banner", 10.0, 40.0, unityProxy<GarsavanAdsAdViewCallback>("bannerAtCoords"))
        UnityBridge.showBanner("unity-banner")
        awaitCall("bannerAtCoords.onAdLoadSuccess")
        println("banner layout at (10, 40): ${UnityBridge.getBannerLayout("unity-banner")}")
        UnityBridge.destroyBanner("unity-banner")

        // C#: MRECs at coordinates and at a named position.
        UnityBridge.createMrecWithCoords("unity-mrec", 20.0, 100.0, unityProxy<GarsavanAdsAdViewCallback>("mrec"))
        UnityBridge.showMrec("unity-mrec")
        awaitCall("mrec.onAdLoadSuccess")
        // Moves the MREC without recreating it; idle runs the move before the layout is read.
        UnityBridge.updateMrecPositionCoordinates("unity-mrec", 40.0, 150.0)
        idle()
        println("MREC layout at (40, 150): ${UnityBridge.getMrecLayout("unity-mrec")}")
        // Refresh is stopped before destroy, and the next MREC reuses the same ad unit id.
        UnityBridge.stopMrecAutoRefresh("unity-mrec")
        UnityBridge.destroyMrec("unity-mrec")
        UnityBridge.createMrecWithPosition("unity-mrec", "Centered", unityProxy<GarsavanAdsAdViewCallback>("mrecCentered"))
        UnityBridge.showMrec("unity-mrec")
        awaitCall("mrecCentered.onAdLoadSuccess")
        println("MREC layout Centered: ${UnityBridge.getMrecLayout("unity-mrec")}")
        UnityBridge.destroyMrec("unity-mrec")

        // C#: analytics events.
        UnityBridge.logSessionStartEvent("""{"entry":"unity"}""")
        UnityBridge.logInstallEvent(null)
        UnityBridge.logPurchaseEvent("gems_100", "USD", 4.99, "success", null, "order-7", null)
        UnityBridge.logImpressionEvent(0.012, "interstitial", "max", "applovin", "level_end", null)
        UnityBridge.logCustomEvent("levelUp", """{"level":3}""")
        UnityBridge.logFullStateUpdateEvent("""{"coins":120}""")
        UnityBridge.logPartialStateUpdateEvent("""{"coins":95}""")

        // C#: the MAX pass-throughs.
        UnityBridge.trackEvent("level_complete", """{"level_name":"level_3","score":42}""")
        UnityBridge.setExtraParameter("disable_b2b_ad_unit_ids", "unity-inter")
        UnityBridge.setMuted(true)
        println("isMuted: ${UnityBridge.isMuted()}, isTablet: ${UnityBridge.isTablet()}, " +
            "isSuccessfullyInitialized: ${UnityBridge.isSuccessfullyInitialized()}, countryCode: ${UnityBridge.getCountryCode()}, " +
            "consentDialogState: ${UnityBridge.getConsentDialogState()}, hasSupportedCmp: ${UnityBridge.hasSupportedCmp()}")
        println("TCF vendor 755: ${UnityBridge.getTcfVendorConsentStatus(755)}, ATP 89: ${UnityBridge.getAdditionalConsentStatus(89)}, " +
            "purpose 1: ${UnityBridge.getPurposeConsentStatus(1)}, special feature 1: ${UnityBridge.getSpecialFeatureOptInStatus(1)}")
        // Waits for onComplete before the CMP call without a callback and the mediation debugger.
        UnityBridge.showCmpForExistingUserWithCallback(unityProxy<GarsavanAdsShowCmpCallback>("cmpExistingUser"))
        awaitCall("cmpExistingUser.onComplete")
        UnityBridge.showCmpForExistingUser()
        UnityBridge.showMediationDebugger()

        // The player leaves the game: the SDK flushes its event queue.
        host.goToBackground()
        // partialStateUpdate is the last analytics event logged, so its arrival shows the flush
        // reached the backend. The match is on the event's whole text.
        host.runUntil { backend.events.any { "partialStateUpdate" in it.toString() } }

        val context = host.activity
        println("MAX stand-in: sdk key ${AppLovinStandIn.initializationConfiguration(context).sdkKey}, " +
            "user ${AppLovinSdk.getInstance(context).settings.userIdentifier}, consent ${AppLovinPrivacySettings.hasUserConsent(context)}, " +
            "do-not-sell ${AppLovinPrivacySettings.isDoNotSell(context)}, muted ${AppLovinSdk.getInstance(context).settings.isMuted}, " +
            "tracked ${AppLovinStandIn.trackedEvents(context)}, debugger shows ${AppLovinStandIn.mediationDebuggerShows(context)}, " +
            "CMP shows ${AppLovinStandIn.cmpShows(context)}")
        // Each request path is cut to its last segment, with duplicates dropped.
        println("the backend stand-in received: " + backend.requests.map { it.path.substringAfterLast('/') }.distinct())
        println("${backend.events.size} events:")
        backend.events.forEach { event -> println("  " + event.filterKeys { it in SHOWN_KEYS }) }
        // distinct shows whether every event carried the same Unity SDK version.
        println("Unity SDK version on each event: ${backend.events.map { it["garsavanUnitySdk"] }.distinct()}")
    }

    /** A callback object as Unity's AndroidJavaProxy makes it: every call is printed and kept. */
    private inline fun <reified T> unityProxy(name: String): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "toString" -> name
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                else -> {
                    // Any other method counts as a callback: it is printed with its arguments,
                    // then recorded as name.method for awaitCall.
                    println("  callback $name.${method.name}(${args.orEmpty().joinToString { describe(it) }})")
                    calls += "$name.${method.name}"
                    // Every callback returns null. That fits methods returning void or an object;
                    // a primitive return type would make the proxy throw.
                    null
                }
            }
        } as T

    /**
     * Ads are printed by their fields; anything else by toString, and null as "null".
     */
    private fun describe(value: Any?) = if (value is GarsavanAd) {
        "${value.adFormat} ${value.adUnitId} ${value.networkName} revenue=${value.revenue} placement=${value.placementTag}"
    } else {
        value.toString()
    }

    /**
     * Matches by prefix: "banner.onAdLoadSuccess" waits for that one callback, "interLoad." for
     * any interLoad callback. runUntil's 20 s cap applies.
     */
    private fun awaitCall(prefix: String) = host.runUntil { calls.any { it.startsWith(prefix) } }

    /**
     * Advances the main looper's clock by 100 ms and runs what falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private companion object {
        // Only these keys are printed for each event.
        val SHOWN_KEYS = setOf(
            "eventType", "adFormat", "cpmFloorAdUnitId", "adSource", "creativeId", "winningBidValue", "totalAmount",
            "placementTag", "hasUserConsent", "doNotSell", "customPayload", "userStateAttributes", "productId", "value",
        )
    }
}
