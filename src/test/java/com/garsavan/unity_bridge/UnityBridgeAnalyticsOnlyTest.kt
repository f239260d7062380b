package com.garsavan.unity_bridge

import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An empty mediation JSON from Unity initializes the SDK analytics-only. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeAnalyticsOnlyTest {

    @Test
    fun emptyMediationJsonMeansAnalyticsOnly() = SdkTestHost().use { host ->
        UnityPlayer.currentActivity = host.activity.get()
        var response: GarsavanInitResponse? = null
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"$API_KEY","appId":"$APP_ID","userId":"$USER_ID"}""", "", { response = it }, null, null, null,
        )
        host.runUntil { response != null }

        // No mediation result, only the user id.
        assertEquals(GarsavanInitResponse(null, USER_ID), response)
        // Analytics is available, while ads throws IllegalStateException.
        GarsavanSdk.analytics
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }
        // MAX is never initialized when there is no mediation.
        assertFalse(AppLovinSdk.getInstance(host.activity.get()).isInitialized)
    }
}
