package com.garsavan.example

import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.backend.GarsavanBackendStandIn
import com.garsavan.example.ExampleAdsHost.Companion.API_KEY
import com.garsavan.example.ExampleAdsHost.Companion.APP_ID
import com.garsavan.internal.util.GarsavanLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host app's part, run under Robolectric: `mvn -q -Pexample test`.
 *
 * Starts the Garsavan backend stand-in on loopback and points the SDK at it (`garsavan.endpoint`), opens an
 * Activity, initializes the SDK analytics-only, logs the seven analytics events, takes the app to the
 * background so the SDK flushes its queue, and prints the init callback and what reached the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GarsavanExample {

    @Test
    fun run() = ExampleAdsHost(GarsavanBackendStandIn.App(apiKey = API_KEY, holdoutPercent = 10)).use { host ->
        val backend = host.backend.addDebugLogDataset("example-debug-logs", "example-token")
        // The SDK's remote debug-log ingest, on this machine too.
        System.setProperty("garsavan.debuglog.url", backend.endpoint)
        // The dataset name and token match those registered with addDebugLogDataset above. All
        // three properties are set before the SDK is initialized.
        System.setProperty("garsavan.debuglog.dataset", "example-debug-logs")
        System.setProperty("garsavan.debuglog.token", "example-token")
        // The device's advertising id (Play services stand-in).
        AdvertisingIdClient.setDeviceAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false)

        // G11: the SDK's logs, to logcat and to a listener (called on the main thread).
        GarsavanLogger.enableLogs = true
        // Filled by the listener with each queued event's name: a message "Queued purchase event"
        // gives "purchase".
        val queued = mutableListOf<String>()
        GarsavanLogger.addListener(object : GarsavanLogger.LoggerListener {
            override fun onLog(tag: String, msg: String) {
                // A message with "Queued " but no " event" after it keeps the whole rest of the
                // message.
                if ("Queued " in msg) queued += msg.substringAfter("Queued ").substringBefore(" event")
            }
        })

        // G1: analytics-only initialization.
        var initResponse: GarsavanInitResponse? = null
        // A null mediation argument makes this the analytics-only initialization.
        GarsavanSdk.initialize(host.activity, GarsavanInitConfig(API_KEY, APP_ID, "player-42"), null) {
            initResponse = it
        }
        println("init callback: $initResponse")

        // G3: the seven analytics events.
        with(GarsavanSdk.analytics) {
            logSessionStartEvent("""{"entry":"launcher"}""")
            logInstallEvent(null)
            logPurchaseEvent("gems_100", "USD", 4.99, "success", null, "order-1001", """{"store":"play"}""")
            logImpressionEvent(0.012, "interstitial", "max", "applovin", "level_end", null)
            logCustomEvent("levelUp", """{"level":3,"tags":["fast","noHints"]}""")
            logFullStateUpdateEvent("""{"coins":120,"vip":false}""")
            logPartialStateUpdateEvent("""{"coins":95}""")
        }
        // Seven log calls above, so seven "Queued" messages are awaited; the 20 s cap applies.
        host.runUntil { queued.size >= 7 }
        println("queued by the SDK (logger listener): $queued")

        // G4: the user leaves the app; the process goes to the background and the SDK flushes its queue.
        host.goToBackground()
        // Waits for all seven analytics events to reach the backend after the flush.
        host.runUntil { backend.events.size >= 7 }

        println("the backend stand-in received ${backend.events.size} events:")
        backend.events.forEach { event ->
            println("  " + event.filterKeys { it !in ENVIRONMENT_KEYS })
        }
        // first() throws if no event arrived; the environment attributes are printed once, taken
        // from the first event.
        println("environment attributes on each event: " + backend.events.first().filterKeys { it in ENVIRONMENT_KEYS })
    }

    private companion object {
        /**
         * These keys are left out of each event's line and printed once instead.
         */
        val ENVIRONMENT_KEYS = setOf(
            "appVersion", "garsavanNativeSdk", "garsavanUnitySdk", "platform", "osVersion", "buildNumber",
            "deviceModel", "deviceManufacturer", "deviceType", "deviceMemory", "locale", "localTimezone", "country",
            "gaid", "storeCountry", "sessionCount", "lastSessionLength",
        )
    }
}
