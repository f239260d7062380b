package com.garsavan.ads

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanSmartFloors
import com.garsavan.GarsavanUserGroup
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.garsavan.backend.GarsavanBackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G2 with MAX: the backend's init decides the user's group, the MAX SDK starts with the app's key, the strategy is fetched. */
@RunWith(RobolectricTestRunner::class)
class MaxInitializeTest {

    @Test
    fun initializeWithMax() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        host.backend.addApp(
            APP_ID,
            GarsavanBackendStandIn.App(
                apiKey = API_KEY,
                holdoutPercent = 0,
                adUnits = listOf(
                    GarsavanBackendStandIn.AdUnit("interstitial", "inter-high", "applovin", 8.0),
                    GarsavanBackendStandIn.AdUnit("interstitial", "inter-fallback", "applovin", 0.5, isFallback = true),
                ),
            ),
        )
        val context = host.activity.get()
        val mediation = GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-sdk-key")
        val response = host.initializeAds(mediation)

        // holdoutPercent 0 makes the backend answer trial for USER_ID.
        assertEquals(GarsavanInitResponse(GarsavanSmartFloors(GarsavanUserGroup.TRIAL), USER_ID), response)
        val sdk = AppLovinSdk.getInstance(context)
        assertTrue(sdk.isInitialized)
        assertEquals("max-sdk-key", AppLovinStandIn.initializationConfiguration(context).sdkKey)
        assertEquals("max", AppLovinStandIn.initializationConfiguration(context).mediationProvider)
        // MAX's user identifier is set to the SDK's user id.
        assertEquals(USER_ID, sdk.settings.userIdentifier)
        assertTrue(GarsavanSdk.ads.max.isSuccessfullyInitialized())

        // The strategy fetch and the completion event both come after initialize returns, so the
        // test waits for them.
        host.runUntil { host.backend.requests.any { it.path.endsWith("/fetchStrategy") } && "sdkInitializeCompleted" in host.queued }

        // A second call is answered from the stored floors, without a new init request.
        var second: GarsavanInitResponse? = null
        // The callback runs synchronously here: second is checked right away, with no wait.
        GarsavanSdk.initialize(context, GarsavanInitConfig(API_KEY, APP_ID, USER_ID), mediation) { second = it }
        assertEquals(response, second)
        // Only the first initialize reached the backend's init endpoint.
        assertEquals(1, host.backend.requests.count { it.path.endsWith("/$APP_ID/init") })
    }
}
