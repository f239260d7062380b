package com.garsavan.unity_bridge

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanInitResponse
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** G12: Unity's initialization through the bridge, and the bridge's refusals of bad input. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {

    @Test
    fun initializeWithMaxFromUnityJson() = SdkTestHost().use { host ->
        AppLovinStandIn.reset()
        val activity = host.activity.get()
        UnityPlayer.currentActivity = activity
        var response: GarsavanInitResponse? = null
        var cmpCompleted = false
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"$API_KEY","appId":"$APP_ID","userId":"$USER_ID"}""",
            """{"mediationType":"MAX","key":"max-sdk-key","extraInformation":{"region":"eu"}}""",
            { response = it },
            """{"enabled":true,"privacyPolicyUri":"https://example.com/privacy","debugUserGeography":"gdpr"}""",
            object : GarsavanAdsShowCmpCallback {
                override fun onComplete(errorMessage: String?) {
                    cmpCompleted = errorMessage == null
                }
            },
            "3.1.0",
        )
        // The CMP callback counts only if it completes with no error message.
        host.runUntil { response != null && cmpCompleted }

        assertEquals(USER_ID, response!!.userId)
        // The key from the mediation JSON reaches MAX's initialization configuration.
        assertEquals("max-sdk-key", AppLovinStandIn.initializationConfiguration(activity).sdkKey)
        val terms = AppLovinSdk.getInstance(activity).settings.termsAndPrivacyPolicyFlowSettings
        assertTrue(terms.isEnabled)
        assertEquals("https://example.com/privacy", terms.privacyPolicyUri.toString())
        assertEquals(ConsentFlowUserGeography.GDPR, terms.debugUserGeography)
        // The SDK finds Unity's activity through the bridge.
        assertSame(activity, DependencyContainer.currentActivityProvider?.invoke())

        // Unity's SDK version goes out with the events.
        host.goToBackground()
        host.runUntil { host.backend.events.isNotEmpty() }
        // The version passed as the last init argument.
        assertEquals("3.1.0", host.backend.events.first()["garsavanUnitySdk"]?.jsonPrimitive?.content)
    }

    @Test
    fun jsonNullUserIdMeansNoUserId() {
        // The SDK keeps the first init's config for the process, so the parsed config is read directly.
        val parseInitConfig = UnityBridge::class.java.getDeclaredMethod("parseInitConfig", String::class.java)
            .apply { isAccessible = true }
        assertEquals(
            GarsavanInitConfig(API_KEY, APP_ID, null),
            parseInitConfig.invoke(UnityBridge, """{"apiKey":"$API_KEY","appId":"$APP_ID","userId":null}"""),
        )
    }

    @Test
    fun jsonNullCmpUrisMeanNoUris() {
        val parseCmpFlowSettings = UnityBridge::class.java.getDeclaredMethod("parseCmpFlowSettings", String::class.java)
            .apply { isAccessible = true }
        assertEquals(
            GarsavanCmpFlowSettings(true, false, null, null, null),
            parseCmpFlowSettings.invoke(UnityBridge, """{"enabled":true,"privacyPolicyUri":null,"termsOfServiceUri":null}"""),
        )
    }

    @Test
    fun badInitJsonIsRefused(): Unit = SdkTestHost().use { host ->
        UnityPlayer.currentActivity = host.activity.get()
        // Refusals are thrown synchronously; the callback must never run.
        val callback = GarsavanInitCallback { fail("called back: $it") }
        fun initialize(initJson: String, mediationJson: String? = null) =
            UnityBridge.initializeWithUnitySdkVersion(initJson, mediationJson, callback, null, null, null)

        // Empty input throws IllegalArgumentException, truncated JSON SerializationException, and
        // a missing apiKey or appId IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { initialize("") }
        assertThrows(SerializationException::class.java) { initialize("""{"apiKey":"k","appId":""") }
        assertThrows(IllegalStateException::class.java) { initialize("""{"appId":"$APP_ID"}""") }
        assertThrows(IllegalStateException::class.java) { initialize("""{"apiKey":"$API_KEY"}""") }
        // The mediation type must be a constant's exact name.
        assertThrows(IllegalArgumentException::class.java) {
            // Lowercase "max" is not a constant's name and is refused.
            initialize("""{"apiKey":"$API_KEY","appId":"$APP_ID"}""", """{"mediationType":"max","key":"k"}""")
        }
    }

    @Test
    fun unknownPositionNameIsRefused(): Unit = SdkTestHost().use { host ->
        UnityPlayer.currentActivity = host.activity.get()
        val callback = object : GarsavanAdsAdViewCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = fail("loaded")
            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = fail("load failed")
        }
        // Names match exactly, before any ad view is asked for.
        val error = assertThrows(IllegalStateException::class.java) {
            UnityBridge.createBannerWithPosition("banner-1", "bottomCenter", callback)
        }
        // The message names the rejected position as given.
        assertEquals("Invalid AdViewPosition: bottomCenter", error.message)
        // MREC position updates refuse unknown names the same way.
        assertThrows(IllegalStateException::class.java) { UnityBridge.updateMrecPosition("mrec-1", "Middle") }
    }
}
