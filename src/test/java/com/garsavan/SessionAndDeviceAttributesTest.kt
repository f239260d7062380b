package com.garsavan

import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G4: every event carries the session count and length and the device's attributes, advertising id included. */
@RunWith(RobolectricTestRunner::class)
class SessionAndDeviceAttributesTest {

    @Test
    fun eventsCarrySessionAndEnvironmentAttributes() = SdkTestHost().use { host ->
        AdvertisingIdClient.setDeviceAdvertisingId("38400000-8CF0-11BD-B23E-10B96E40000D", false)
        host.initialize()
        // The advertising id is looked up in the background at init; the events wait for it.
        val gaid = DeviceInfoProvider::class.java.getDeclaredField("cachedGaidProvider")
            .apply { isAccessible = true }.get(DependencyContainer.deviceInfoProvider) as CachedGaidProvider
        host.runUntil { gaid.getCached() != null }
        GarsavanSdk.analytics.logSessionStartEvent(null)
        GarsavanSdk.analytics.logCustomEvent("menuOpened", null)
        // Both events must be queued before going to background, so the flush below carries
        // exactly two.
        host.runUntil { host.queued.size == 2 }
        host.goToBackground()
        host.runUntil { host.backend.events.size == 2 }

        host.backend.events.forEach { event ->
            val attributes = event.mapValues { it.value.jsonPrimitive.content }
            // The id was set in upper case; the event carries it in lower case.
            assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", attributes["gaid"])
            // This is the first session, so the count is 1 and there is no earlier session length,
            // hence 0.
            assertEquals("1", attributes["sessionCount"])
            assertEquals("0", attributes["lastSessionLength"])
            assertEquals("android", attributes["platform"])
            assertEquals("2.5.1", attributes["garsavanNativeSdk"])
            assertEquals("phone", attributes["deviceType"])
            // These values depend on the device, so only their presence is checked.
            listOf("appVersion", "osVersion", "buildNumber", "deviceModel", "locale", "localTimezone", "deviceMemory")
                .forEach { assertTrue(it, attributes[it].orEmpty().isNotEmpty()) }
        }
    }
}
