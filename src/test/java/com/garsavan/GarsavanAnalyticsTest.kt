package com.garsavan

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G3: the seven analytics calls are validated, truncated, queued and sent in one batch when the app is paused. */
@RunWith(RobolectricTestRunner::class)
class GarsavanAnalyticsTest {

    @Test
    fun eventsReachTheIngestWhenTheAppGoesToBackground() = SdkTestHost().use { host ->
        host.initialize()
        with(GarsavanSdk.analytics) {
            logSessionStartEvent("""{"entry":"launcher"}""")
            logInstallEvent(null)
            logPurchaseEvent("gems_100", "USD", 4.99, "success", null, "order-1", null)
            logImpressionEvent(0.012, "interstitial", "max", "applovin", "level_end", null)
            logCustomEvent("levelUp", """{"note":"${"x".repeat(250)}","level":3,"tags":["a","b"]}""")
            // Nine calls but seven events: this level_up event and one of the two partial updates
            // never reach the backend as events of their own.
            logCustomEvent("level_up", null)
            logFullStateUpdateEvent("""{"coins":120,"vip":false}""")
            logPartialStateUpdateEvent("""{"inventory":{"gems":3}}""")
            logPartialStateUpdateEvent("""{"coins":95}""")
        }
        // Waits on the logger's queue notes rather than the backend, so the check below shows
        // nothing was sent before the pause.
        host.runUntil { host.queued.size == 7 }
        assertTrue(host.backend.events.isEmpty())

        host.goToBackground()
        host.runUntil { host.backend.events.size == 7 }
        val events = host.backend.events.associateBy { it.string("eventType") }
        assertEquals(
            setOf("sessionStart", "install", "purchase", "impression", "levelUp", "fullStateUpdate", "partialStateUpdate"),
            events.keys,
        )
        val purchase = events.getValue("purchase")
        assertEquals(listOf("gems_100", "USD", "4.99", "success"), listOf("productId", "currencyCode", "totalAmount", "status").map { purchase.string(it) })
        val custom = events.getValue("levelUp").getValue("customPayload").jsonObject
        assertEquals("x".repeat(200) + "...[truncated]", custom.string("note"))
        // Read through the primitive's content, so a number 3 and a string "3" both pass.
        assertEquals("3", custom.string("level"))
        assertEquals("95", events.getValue("partialStateUpdate").getValue("userStateAttributes").jsonObject.string("coins"))
        events.values.forEach { assertEquals(listOf(SdkTestHost.APP_ID, "user-1"), listOf(it.string("appId"), it.string("userId"))) }

        // single fails on more than one ingest request, which proves all seven went out in one
        // batch.
        val ingest = host.backend.requests.single { it.path == "/ingest/v1/events" }
        assertEquals(SdkTestHost.API_KEY, ingest.headers["x-api-key"])
        assertEquals(mapOf("appId" to SdkTestHost.APP_ID, "sdkVersion" to "2.5.1", "userId" to "user-1", "platform" to "android"), ingest.query)
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
}
