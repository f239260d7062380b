package com.garsavan

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.LinearLayout
import androidx.startup.InitializationProvider
import com.garsavan.ads.AdCallbacks
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host app's part for SDK-level tests: the backend stand-in on loopback (the SDK pointed at it),
 * the process lifecycle made live, an online network and a resumed Activity.
 */
class SdkTestHost : AutoCloseable {
    /**
     * Started here, so its endpoint exists before the properties below point the SDK at it.
     */
    val backend = GarsavanBackendStandIn()
        .addApp(APP_ID, GarsavanBackendStandIn.App(apiKey = API_KEY, holdoutPercent = 0))
        .addDebugLogDataset(DATASET, TOKEN)
        .start()
    val activity: ActivityController<Activity>

    /** The events the SDK queued, as told by its logger. */
    val queued = mutableListOf<String>()
    private val logListener = object : GarsavanLogger.LoggerListener {
        override fun onLog(tag: String, msg: String) {
            // A line like "Queued <type> event" records <type>; changing that log text breaks
            // every wait on queued.
            if ("Queued " in msg) queued += msg.substringAfter("Queued ").substringBefore(" event")
        }
    }

    init {
        // These come before the provider and the Activity below, so whatever the SDK sets up there
        // already sees the test endpoints.
        System.setProperty("garsavan.endpoint", backend.endpoint)
        System.setProperty("garsavan.debuglog.url", backend.endpoint)
        System.setProperty("garsavan.debuglog.dataset", DATASET)
        System.setProperty("garsavan.debuglog.token", TOKEN)
        // Robolectric does not run androidx.startup's provider by itself; setting it up runs the
        // registered initializers, which brings the process lifecycle to life.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        setOnline(activity.get(), true)
        // Logging has to be on, or the listener hears nothing and waits on queued time out.
        GarsavanLogger.enableLogs = true
        GarsavanLogger.addListener(logListener)
    }

    fun initialize(userId: String? = USER_ID): GarsavanInitResponse? {
        var response: GarsavanInitResponse? = null
        // Nothing waits here, so the result is non-null only if the callback ran before initialize
        // returned.
        GarsavanSdk.initialize(activity.get(), GarsavanInitConfig(API_KEY, APP_ID, userId), null) { response = it }
        return response
    }

    /**
     * One config `init` through the SDK's HTTP client, for another app: the SDK's own `init`, under its 5 s cap,
     * then no longer pays for loading the HTTP and JSON code on a busy machine.
     */
    fun warmUp() {
        backend.addApp(WARM_UP_APP_ID, GarsavanBackendStandIn.App(apiKey = API_KEY, holdoutPercent = 0))
        runBlocking {
            ConfigApiClient(API_KEY, WARM_UP_APP_ID, backend.endpoint).fetchInit(ConfigInitRequest(USER_ID, ConfigDeviceInfo("UTC", "en", "0")))
        }
    }

    /** Initializes the SDK with ads through [mediation] (after [warmUp]) and waits for the init callback. */
    fun initializeAds(mediation: GarsavanMediationInfo, userId: String = USER_ID): GarsavanInitResponse {
        warmUp()
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(activity.get(), GarsavanInitConfig(API_KEY, APP_ID, userId), mediation) { response = it }
        // Unlike initialize, this waits, because the callback may come after initialize has
        // returned.
        runUntil { response != null }
        return response!!
    }

    /** Waits until the strategy that the SDK fetches after a trial user's init is in use. */
    fun awaitStrategy() = runUntil { DependencyContainer.configRepository.strategy != null }

    /**
     * Waits until the SDK queued at least [counts] events of each type, takes the app to the background (the SDK
     * flushes its queue) and waits until they reached the backend.
     */
    fun flushEvents(vararg counts: Pair<String, Int>) {
        runUntil { counts.all { (type, count) -> queued.count { it == type } >= count } }
        goToBackground()
        runUntil { counts.all { (type, count) -> events(type).size >= count } }
    }

    /** The events of [type] that reached the backend. */
    fun events(type: String) = backend.events.filter { it["eventType"]?.jsonPrimitive?.content == type }

    /** The app leaves the foreground; ProcessLifecycleOwner reports the pause after its delay. */
    fun goToBackground() {
        activity.pause().stop()
        // One second covers ProcessLifecycleOwner's pause delay, after which the SDK flushes its
        // queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** A banner and an MREC that the app created, and the callbacks each one got. */
    data class AdViews(
        val banner: GarsavanAdView,
        val mrec: GarsavanAdView,
        val bannerCalls: AdCallbacks = AdCallbacks(),
        val mrecCalls: AdCallbacks = AdCallbacks(),
    ) {
        init {
            banner.setListener(bannerCalls)
            mrec.setListener(mrecCalls)
        }
    }

    /**
     * G7 as the app does it: a banner (given [setUpBanner]) and an MREC, stacked in the Activity and loaded; returns
     * once each reported its first fill (loaded, revenue, clicked).
     */
    fun loadBannerAndMrec(bannerId: String, mrecId: String, setUpBanner: GarsavanAdView.() -> Unit): AdViews {
        val views = AdViews(GarsavanSdk.ads.createBannerAdView(bannerId), GarsavanSdk.ads.createMrecAdView(mrecId))
        views.banner.setUpBanner()
        activity.get().setContentView(LinearLayout(activity.get()).apply {
            orientation = LinearLayout.VERTICAL
            addView(views.banner)
            addView(views.mrec)
        })
        views.banner.load()
        views.mrec.load()
        // The counts are exact, so a view that passes 3 before a check leaves the wait to time
        // out.
        runUntil { views.bannerCalls.calls.size == 3 && views.mrecCalls.calls.size == 3 }
        return views
    }

    /** Both views auto-refresh after [period]; after another [period], with the banner's refresh stopped, only the MREC; then both are destroyed. */
    fun refreshThenDestroy(views: AdViews, period: Duration) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(period)
        // Six calls is a second round of the same three callbacks, caused by the refresh.
        runUntil { views.bannerCalls.calls.size == 6 && views.mrecCalls.calls.size == 6 }
        views.banner.stopAutoRefresh()
        looper.idleFor(period)
        runUntil { views.mrecCalls.calls.size == 9 }
        views.banner.destroy()
        views.mrec.destroy()
        looper.idleFor(period.multipliedBy(3))
    }

    /** Runs the main looper until [done], failing after 60 s. */
    fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idle runs only what is due now; the sleep gives work from other threads, such as
            // network replies, time to post back.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    override fun close() {
        // Removed so later tests in the same process do not add to this host's queued list.
        GarsavanLogger.removeListener(logListener)
        backend.close()
    }

    companion object {
        const val APP_ID = "test-app"
        const val API_KEY = "test-api-key"
        const val USER_ID = "user-1"
        const val DATASET = "sdk-debug-logs"
        const val TOKEN = "debug-log-token"
        const val WARM_UP_APP_ID = "warm-up-app"

        /** Puts the device's active network online (with internet) or offline, as the SDK's ConnectivityMonitor reads it. */
        fun setOnline(context: Context, online: Boolean) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            // Offline is a network without capabilities, not a missing network.
            if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }
}
