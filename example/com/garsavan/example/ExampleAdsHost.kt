package com.garsavan.example

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.LinearLayout
import androidx.startup.InitializationProvider
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.internal.di.DependencyContainer
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host app's part shared by the Garsavan examples: the Garsavan backend stand-in on loopback with [app], an
 * online device, the launcher Activity, and the app's ad code: load, check and show full-screen ads, put a
 * banner and an MREC in the Activity; every callback is printed.
 */
class ExampleAdsHost(app: GarsavanBackendStandIn.App) : AutoCloseable {
    /**
     * Declared first: property initializers run in order, and the controller below reads this
     * endpoint.
     */
    val backend = GarsavanBackendStandIn().addApp(APP_ID, app).start()
    val activity: Activity
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The endpoint property is set before the startup provider and the Activity are created, so
     * anything they start already uses the loopback backend.
     */
    private val controller = run {
        System.setProperty("garsavan.endpoint", backend.endpoint)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Runs after the controller is built, because init blocks and property initializers run in
     * declaration order.
     */
    init {
        activity = controller.get()
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets the internet capability, so connectivity checks see an online
        // device.
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
    }

    /** G2: initializes the SDK with ads through [mediation] and waits for the init callback. */
    fun initialize(mediation: GarsavanMediationInfo, userId: String): GarsavanInitResponse {
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(activity, GarsavanInitConfig(API_KEY, APP_ID, userId), mediation) { response = it }
        // runUntil gives up after 20 s without error; if no callback came by then, the !! below
        // throws.
        runUntil { response != null }
        // A null smartFloors counts as not trial, and the strategy wait is skipped.
        if (response!!.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) {
            // A trial user's ads come from the strategy the SDK fetches after init: wait until it is in use.
            runUntil { DependencyContainer.configRepository.strategy != null }
        }
        println("G2 init callback: $response")
        println("   backend calls: " + backend.requests.map { "${it.path.substringAfterLast('/')} ${it.status}" })
        return response!!
    }

    /** G5: loads, checks and shows an interstitial (once the first ad loaded and [readyWhen]). */
    fun interstitial(adUnitId: String, config: GarsavanAdConfig? = null, readyWhen: () -> Boolean = { true }) {
        val callbacks = Printer("interstitial $adUnitId")
        GarsavanSdk.ads.loadInterstitial(adUnitId, config, callbacks)
        // The first callback may be a load success or a failure; readyWhen lets a caller hold the
        // show until a given ad unit has filled. After the 20 s cap the show is tried anyway.
        runUntil { callbacks.calls.isNotEmpty() && readyWhen() }
        println("   isInterstitialReady: ${GarsavanSdk.ads.isInterstitialReady(adUnitId)}")
        GarsavanSdk.ads.showInterstitial(activity, adUnitId, "level_end", null, callbacks)
        // Hidden ends a shown ad and show-failed ends one that never showed, so either one ends
        // the wait.
        runUntil { callbacks.calls.any { it == "onAdHidden" || it == "onAdShowFailed" } }
    }

    /** G6: loads, checks and shows a rewarded ad (once the first ad loaded and [readyWhen]). */
    fun rewarded(adUnitId: String, readyWhen: () -> Boolean = { true }) {
        val callbacks = Printer("rewarded $adUnitId")
        GarsavanSdk.ads.loadRewarded(adUnitId, callbacks)
        runUntil { callbacks.calls.isNotEmpty() && readyWhen() }
        println("   isRewardedReady: ${GarsavanSdk.ads.isRewardedReady(adUnitId)}")
        GarsavanSdk.ads.showRewarded(activity, adUnitId, "shop", null, callbacks)
        runUntil { callbacks.calls.any { it == "onAdHidden" || it == "onAdShowFailed" } }
    }

    /**
     * G7: a banner and an MREC in the Activity: created, given a placement and custom data, loaded, refreshed
     * once by auto-refresh after [refresh], the banner's refresh stopped, then both destroyed.
     */
    fun adViews(bannerId: String, mrecId: String, refresh: Duration) {
        val banner = GarsavanSdk.ads.createBannerAdView(bannerId)
        val mrec = GarsavanSdk.ads.createMrecAdView(mrecId)
        val bannerCalls = Printer("banner $bannerId")
        val mrecCalls = Printer("mrec $mrecId")
        banner.setListener(bannerCalls)
        mrec.setListener(mrecCalls)
        banner.setPlacement("home_bottom")
        banner.setCustomData("screen=home")
        banner.setExtraParameterForKey("theme", "dark")
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(mrec)
        })
        banner.load()
        mrec.load()
        // The waits count callbacks per view: at least 3 after the load, 6 after one refresh, 9
        // after a second.
        runUntil { bannerCalls.calls.size >= 3 && mrecCalls.calls.size >= 3 }
        printSize("banner", banner)
        printSize("mrec", mrec)
        println("   ... ${refresh.seconds} s later, auto-refresh:")
        // Moves the main looper's clock forward by refresh, so the auto-refresh timer is reached
        // without waiting in real time.
        looper.idleFor(refresh)
        runUntil { bannerCalls.calls.size >= 6 && mrecCalls.calls.size >= 6 }
        banner.stopAutoRefresh()
        println("   banner auto-refresh stopped; ... ${refresh.seconds} s later:")
        looper.idleFor(refresh)
        // Only the MREC is awaited, because the banner's auto-refresh was stopped and only the
        // MREC is expected to reach 9.
        runUntil { mrecCalls.calls.size >= 9 }
        banner.destroy()
        mrec.destroy()
        // Another refresh interval passes after destroy before the child counts are read.
        looper.idleFor(refresh)
        println("   destroyed: banner children ${banner.childCount}, mrec children ${mrec.childCount}; callbacks since: none")
    }

    private fun printSize(name: String, view: GarsavanAdView) {
        val density = activity.resources.displayMetrics.density
        // Pixels divided by density give dp, truncated: a view 1050 px wide at density 2.625 is
        // 400 dp.
        println("   $name laid out at ${(view.width / density).toInt()}x${(view.height / density).toInt()} dp")
    }

    /** The user leaves the app: ProcessLifecycleOwner reports the pause after its delay and the SDK flushes its event queue. */
    fun goToBackground() {
        // Pause comes before stop, as in the Activity lifecycle; 1 s of looper time covers
        // ProcessLifecycleOwner's delay before it reports the pause.
        controller.pause().stop()
        looper.idleFor(Duration.ofSeconds(1))
    }

    /** The app goes to the background (the SDK flushes its event queue); prints the ad events the backend got. */
    fun printAdEvents() {
        pause(1_000) // the SDK queues the last events
        // Counted before going to the background, so the wait below needs an events request newer
        // than any earlier flush.
        val ingests = backend.requests.count { it.path.endsWith("/events") }
        goToBackground()
        runUntil { backend.requests.count { it.path.endsWith("/events") } > ingests }
        println("ad events that reached the backend stand-in:")
        // An event without eventType gives null, which is not in NOT_AD_EVENTS, so that event is
        // printed.
        backend.events.filter { it.str("eventType") !in NOT_AD_EVENTS }.forEach { event ->
            println("   " + AD_FIELDS.mapNotNull { key -> event[key]?.let { "$key=${it.jsonPrimitive.content}" } }.joinToString(" "))
        }
    }

    /** Lets the main looper run (posted callbacks, layout) until [done] or [millis]. */
    fun runUntil(done: () -> Boolean) {
        // The 20 s wall-clock cap is fixed; on timeout this returns without error and the caller's
        // next step runs anyway.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idle only runs tasks already due on the main looper; the sleep gives other threads
            // real time between passes.
            looper.idle()
            Thread.sleep(20)
        }
    }

    /**
     * A wall-clock wait that keeps the main looper running. runUntil's 20 s cap also bounds it, so
     * longer values are cut short.
     */
    private fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        runUntil { System.currentTimeMillis() > end }
    }

    /**
     * Only the backend is closed here.
     */
    override fun close() = backend.close()

    /** Prints each callback of one ad and keeps their names. */
    class Printer(private val label: String) : GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
        val calls = mutableListOf<String>()

        private fun print(name: String, detail: String) {
            // The name is kept before printing; the waits on calls read this list.
            calls += name
            println("   [$label] $name: $detail")
        }

        // overrideBidFloor is appended only when the ad has one.
        private fun describe(ad: GarsavanAd) =
            "adUnitId=${ad.adUnitId} network=${ad.networkName} revenue=${ad.revenue} placement=${ad.placementTag}" +
                (ad.overrideBidFloor?.let { " overrideBidFloor=$it" } ?: "")

        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = print("onAdLoadSuccess", describe(garsavanAd))
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = print("onAdLoadFailed", garsavanAdError.toString())
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) = print("onAdShowSuccess", describe(garsavanAd))
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) =
            print("onAdShowFailed", garsavanAdError.toString())
        override fun onAdHidden(garsavanAd: GarsavanAd) = print("onAdHidden", describe(garsavanAd))
        override fun onAdClicked(garsavanAd: GarsavanAd) = print("onAdClicked", describe(garsavanAd))
        override fun onAdRewarded(garsavanAd: GarsavanAd) = print("onAdRewarded", describe(garsavanAd))
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = print("onAdRevenuePaid", describe(garsavanAd))
    }

    companion object {
        const val APP_ID = "example-app"
        const val API_KEY = "example-api-key"
        private val NOT_AD_EVENTS = setOf("sdkInitializeAttempt", "sdkInitializeCompleted", "sdkInitializeFailed", "sessionStart")
        private val AD_FIELDS = listOf(
            "eventType", "cpmFloorAdUnitId", "adFormat", "isHoldout", "isFilled", "unfilledReason", "winningBidValue",
            "totalAmount", "overrideBidFloor", "isFallbackAdUnit", "mediator", "mediationCountryCode", "hasUserConsent",
            "doNotSell",
        )

        private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    }
}
