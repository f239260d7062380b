package com.garsavan.unity_bridge

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinStandIn
import com.garsavan.GarsavanInitResponse
import com.garsavan.SdkTestHost
import com.garsavan.SdkTestHost.Companion.API_KEY
import com.garsavan.SdkTestHost.Companion.APP_ID
import com.garsavan.SdkTestHost.Companion.USER_ID
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** G12: banners and MRECs that Unity creates through the bridge, on Unity's activity, with MAX. */
@RunWith(RobolectricTestRunner::class)
class UnityBannersTest {

    /**
     * Ad unit ids in the order their loads succeeded; any load failure fails the test.
     */
    private val loaded = mutableListOf<String?>()
    private val callback = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {
            loaded += garsavanAd.adUnitId
        }

        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = fail(garsavanAdError.message)
    }

    @Test
    fun bannerLayoutAtPositionsAndCoordinates() = SdkTestHost().use { host ->
        val activity = host.initializeWithMax()
        AppLovinStandIn.setFill("banner-1", 0.001)
        UnityBridge.createBannerWithPosition("banner-1", "BottomCenter", callback)
        UnityBridge.showBanner("banner-1")
        // Waits for the load, then runs the layout work posted to the main looper.
        host.runUntil { "banner-1" in loaded }
        idle()
        // Robolectric's screen is mdpi: 1 px = 1 dp. The bridge lays ads out in the activity's content area.
        val content = activity.findViewById<View>(android.R.id.content)!!
        // The content area's top on screen; layout origins are in screen coordinates.
        val top = IntArray(2).also(content::getLocationOnScreen)[1]
        val height = MaxAdFormat.BANNER.getAdaptiveSize(content.width, activity).height
        // BottomCenter spans the content width, with its bottom edge at the content area's bottom.
        assertEquals(listOf(0, top + content.height - height, content.width, height), layout(UnityBridge.getBannerLayout("banner-1")))

        // A width of 300 dp takes the adaptive height for 300 dp and stays when the position changes.
        UnityBridge.setBannerWidth("banner-1", 300f)
        UnityBridge.updateBannerPosition("banner-1", "TopCenter")
        idle()
        val height300 = MaxAdFormat.BANNER.getAdaptiveSize(300, activity).height
        // Centered: x is (content width - 300) / 2.
        assertEquals(listOf((content.width - 300) / 2, top, 300, height300), layout(UnityBridge.getBannerLayout("banner-1")))
        UnityBridge.setBannerBackgroundColor("banner-1", "#FF336699")
        idle()
        // The color is set on the container holding the MAX view.
        assertEquals(0xFF336699.toInt(), ((adView(activity).parent as View).background as ColorDrawable).color)

        // Coordinates are dp from the content area's top left, and can be moved.
        UnityBridge.destroyBanner("banner-1")
        UnityBridge.createBannerWithCoords("banner-1", 10.0, 40.0, callback)
        UnityBridge.showBanner("banner-1")
        UnityBridge.updateBannerPositionCoordinates("banner-1", 20.5, 60.0)
        idle()
        // x 20.5 is reported as 20; y is 60 dp below the content top; the width returns to the
        // full content width.
        assertEquals(listOf(20, top + 60, content.width, height), layout(UnityBridge.getBannerLayout("banner-1")))
        // An unknown id gives an empty string, not JSON.
        assertEquals("", UnityBridge.getBannerLayout("unknown"))
    }

    @Test
    fun localExtraParametersAreParsedIntoJsonValues() = SdkTestHost().use { host ->
        val activity = host.initializeWithMax()
        AppLovinStandIn.setFill("mrec-1", 0.003)
        // Set before the MREC exists (kept until it is created) and after.
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "object", """ {"slot":"a"} """)
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "array", "[1,2]")
        // A blank value is kept under its key as null.
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "blank", "  ")
        UnityBridge.createMrecWithPosition("mrec-1", "Centered", callback)
        // "42" parses to an Int, "plain" is not JSON and stays a string, and the Long overload
        // stays a Long.
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "number", "42")
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "word", "plain")
        UnityBridge.setMrecLocalExtraParameter("mrec-1", "count", 7L)
        idle()

        val extras = adView(activity).localExtraParameters
        assertEquals("a", (extras["object"] as JSONObject).getString("slot"))
        assertEquals(2, (extras["array"] as JSONArray).length())
        assertTrue("blank" in extras && extras["blank"] == null)
        assertEquals(42, extras["number"])
        assertEquals("plain", extras["word"])
        assertEquals(7L, extras["count"])
    }

    @Test
    fun firstOfTwoBannersShows() = SdkTestHost().use { host ->
        val activity = host.initializeWithMax()
        // The bridge keeps its banners for the process, so this test has banners of its own.
        val banners = UnityBanners(activity, false)
        AppLovinStandIn.setFill("banner-2", 0.001)
        AppLovinStandIn.setFill("banner-3", 0.001)
        banners.createAdView("banner-2", UnityBanners.AdViewPosition.BottomCenter, callback)
        banners.createAdView("banner-3", UnityBanners.AdViewPosition.TopCenter, callback)
        // Only banner-2 is shown; banner-3 at TopCenter must not displace it.
        banners.show("banner-2")
        host.runUntil { "banner-2" in loaded && "banner-3" in loaded }
        idle()
        assertEquals(bottomCenter(activity), layout(banners.getAdViewLayout("banner-2")))
    }

    @Test
    fun bannerDestroyedAndCreatedAgainFromUnitysThreadIsANewOne() = SdkTestHost().use { host ->
        val activity = host.initializeWithMax()
        val banners = UnityBanners(activity, false)
        AppLovinStandIn.setFill("banner-4", 0.001)
        banners.createAdView("banner-4", UnityBanners.AdViewPosition.BottomCenter, callback)
        host.runUntil { "banner-4" in loaded }
        // Unity's thread is not the UI thread: the UI work is posted to the main looper.
        thread {
            banners.destroy("banner-4")
            banners.createAdView("banner-4", UnityBanners.AdViewPosition.BottomCenter, callback)
            banners.show("banner-4")
        }.join()
        idle()
        assertEquals(bottomCenter(activity), layout(banners.getAdViewLayout("banner-4")))
        // A second load for the same id shows a new view was created.
        host.runUntil { loaded.count { it == "banner-4" } == 2 }
    }

    /** Origin and size of a banner at BottomCenter: the content area's width, at its bottom. */
    private fun bottomCenter(activity: Activity): List<Int> {
        val content = activity.findViewById<View>(android.R.id.content)!!
        val top = IntArray(2).also(content::getLocationOnScreen)[1]
        val height = MaxAdFormat.BANNER.getAdaptiveSize(content.width, activity).height
        return listOf(0, top + content.height - height, content.width, height)
    }

    private fun SdkTestHost.initializeWithMax(): Activity {
        AppLovinStandIn.reset()
        // The bridge finds its activity through UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity.get()
        var response: GarsavanInitResponse? = null
        // Arguments: init JSON, mediation JSON, init callback, CMP settings, CMP callback and
        // Unity SDK version.
        UnityBridge.initializeWithUnitySdkVersion(
            """{"apiKey":"$API_KEY","appId":"$APP_ID","userId":"$USER_ID"}""",
            """{"mediationType":"MAX","key":"max-sdk-key"}""", { response = it }, null, null, "3.1.0",
        )
        runUntil { response != null }
        return activity.get()
    }

    /**
     * idleFor also runs work posted with a delay of up to 100 ms.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The layout JSON holds its numbers as strings.
     */
    private fun layout(json: String) = JSONObject(json).let { o -> listOf("origin_x", "origin_y", "width", "height").map { o.getString(it).toInt() } }

    /** The MAX view that the bridge's ad view holds, found in the activity's views. */
    private fun adView(activity: Activity): MaxAdView {
        // Depth-first: the first MaxAdView found under the decor view.
        fun find(view: View): MaxAdView? = view as? MaxAdView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return requireNotNull(find(activity.window.decorView))
    }
}
