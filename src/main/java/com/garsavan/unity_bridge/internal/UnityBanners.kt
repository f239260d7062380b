package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import org.json.JSONObject
import java.util.Collections
import kotlin.math.max

/**
 * Each instance handles one format: all banners or all MRECs, chosen by isMrec. Methods that are
 * only for banners return early on MREC instances.
 */
class UnityBanners(
    private val activity: Activity,
    private val isMrec: Boolean,
    private val mediationTypeProvider: () -> GarsavanMediationInfo.GarsavanMediationType? = { DependencyContainer.mediationType },
    private val safeInsetsProvider: () -> Rect = { defaultSafeInsets(activity) }
) {

    private enum class LayoutMode {
        POSITION,
        COORDS
    }

    // Changed on the caller's thread and read on the UI thread too (show, hide, position and
    // width updates), so these three are synchronized.
    private val adsMap: MutableMap<String, GarsavanAdView> = Collections.synchronizedMap(mutableMapOf())
    private val layoutModeMap: MutableMap<String, LayoutMode> = Collections.synchronizedMap(mutableMapOf())
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    // Buffer for ExtraParameters set before ad creation
    private val extraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, String?>> =
        mutableMapOf()
    // Buffer for LocalExtraParameters set before ad creation
    private val localExtraParametersToSetAfterCreate: MutableMap<String, MutableMap<String, Any?>> =
        mutableMapOf()
    // Buffer for CustomData set before ad creation
    private val customDataToSetAfterCreate: MutableMap<String, String?> = mutableMapOf()

    // String constants for ad format names
    private val adFormatName: String = if (isMrec) "MREC" else "BANNER"

    // Created lazily. It is first used inside the UI-thread block in init, so the views are
    // created on the UI thread.
    private val rootView: FrameLayout by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = false // Lets touch events pass through to the views underneath.
        }
    }

    // The overlay is added once per instance and covers the whole content area. Ads are placed
    // inside it only through gravity and margins.
    init {
        activity.runOnUiThread {
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            activity.addContentView(rootView, params)
        }
    }

    fun createAdView(adUnitId: String, position: UnityBanners.AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        layoutModeMap[adUnitId] = LayoutMode.POSITION
        GarsavanLogger.info(TAG, "createAdView called with position: $position")
        adView.load()
        // load() runs first and auto-refresh is then stopped again, so a stopAutoRefresh()
        // recorded before creation still holds after the first load.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        // The view is attached hidden. It becomes visible, and auto-refresh starts, only when
        // show() is called.
        activity.runOnUiThread {
            attachAdView(adView, createLayoutParams(position))
            adView.visibility = View.GONE
        }
    }

    fun createAdView(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        layoutModeMap[adUnitId] = LayoutMode.COORDS
        GarsavanLogger.info(TAG, "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")
        adView.load()
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            attachAdView(adView, createLayoutParams(xCoordinate, yCoordinate))
            adView.visibility = View.GONE
        }
    }

    fun updateAdPosition(adUnitId: String, position: String) {
        // The position string is parsed outside runOnUiThread, so an invalid string throws to the
        // caller, and no UI work is scheduled.
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            if (layoutModeMap[adUnitId] != LayoutMode.POSITION) {
                GarsavanLogger.warn(TAG, "updateAdPosition(position) was called for adUnitId '$adUnitId', but this ad uses coordinate (x, y) layout. Use updateAdPosition(adUnitId, xCoordinate, yCoordinate) instead.")
                return@runOnUiThread
            }
            // For banners the default width is MATCH_PARENT (negative), so the "> 0" checks below
            // keep a pixel width only if setWidth set one earlier. A size from setWidth survives
            // later position changes.
            val defaultLayoutParams = createLayoutParams(adViewPosition)
            val oldLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams
            // Keep a size already set on the AdView instead of the default one.
            if (oldLayoutParams != null) {
                if (oldLayoutParams.width > 0) {
                    defaultLayoutParams.width = oldLayoutParams.width
                }
                if (oldLayoutParams.height > 0) {
                    defaultLayoutParams.height = oldLayoutParams.height
                }
            }
            repositionOrAttach(adView, defaultLayoutParams)
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to $position")
        }
    }

    fun updateAdPosition(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            if (layoutModeMap[adUnitId] != LayoutMode.COORDS) {
                GarsavanLogger.warn(TAG, "updateAdPosition(xCoordinate, yCoordinate) was called for adUnitId '$adUnitId', but this ad uses position layout. Use updateAdPosition(adUnitId, position) instead.")
                return@runOnUiThread
            }
            // In coordinate mode both default sizes are positive pixel values, so any size already
            // on the view replaces them, including the size from creation time.
            val defaultLayoutParams = createLayoutParams(xCoordinate, yCoordinate)
            val oldLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams
            // Keep a size already set on the AdView instead of the default one.
            if (oldLayoutParams != null) {
                if (oldLayoutParams.width > 0) {
                    defaultLayoutParams.width = oldLayoutParams.width
                }
                if (oldLayoutParams.height > 0) {
                    defaultLayoutParams.height = oldLayoutParams.height
                }
            }
            repositionOrAttach(adView, defaultLayoutParams)
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to coords (x=$xCoordinate, y=$yCoordinate)")
        }
    }

    // An ad already under rootView only gets new layout params. An ad not under it is attached
    // through attachAdView.
    private fun repositionOrAttach(adView: GarsavanAdView, newLayoutParams: FrameLayout.LayoutParams) {
        if (adView.parent == rootView) {
            adView.layoutParams = newLayoutParams
        } else {
            attachAdView(adView, newLayoutParams)
        }
    }

    // An existing view is returned as is. The callback passed on a second create for the same
    // adUnitId is never set, and the first listener stays in place.
    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView {
        val existing = adsMap[adUnitId]
        if (existing != null) {
            return existing
        }

        val adView = if (isMrec) {
            GarsavanSdk.ads.createMrecAdView(adUnitId)
        } else {
            GarsavanSdk.ads.createBannerAdView(adUnitId)
        }

        adView.setListener(callback)
        adView.setBackgroundColor(Color.TRANSPARENT)

        adsMap[adUnitId] = adView

        // Apply any configuration that was buffered before the ad view was created
        applyBufferedConfiguration(adUnitId, adView)

        return adView
    }

    /**
     * Applies buffered configuration to the adView and clears the buffers for this adUnitId.
     */
    private fun applyBufferedConfiguration(adUnitId: String, adView: GarsavanAdView) {
        // Apply buffered extra parameters
        val extraParams = extraParametersToSetAfterCreate.remove(adUnitId)
        extraParams?.forEach { (key, value) ->
            adView.setExtraParameterForKey(key, value)
        }

        // Apply buffered local extra parameters
        val localExtraParams = localExtraParametersToSetAfterCreate.remove(adUnitId)
        localExtraParams?.forEach { (key, value) ->
            adView.setLocalExtraParameterForKey(key, value)
        }

        // Apply buffered custom data
        if (customDataToSetAfterCreate.containsKey(adUnitId)) {
            adView.setCustomData(customDataToSetAfterCreate.remove(adUnitId))
        }
    }

    private fun createLayoutParams(position: UnityBanners.AdViewPosition): FrameLayout.LayoutParams {
        val (widthDp, heightDp) = getAdSizeDp()

        GarsavanLogger.info(TAG, "$adFormatName size: ${widthDp}x$heightDp dp")

        val widthPx = if (isMrec) AppLovinSdkUtils.dpToPx(activity, widthDp) else ViewGroup.LayoutParams.MATCH_PARENT
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)

        val layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)

        val gravity = when (position) {
            UnityBanners.AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
            UnityBanners.AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            UnityBanners.AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
            UnityBanners.AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
            UnityBanners.AdViewPosition.Centered -> Gravity.CENTER
            UnityBanners.AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
            UnityBanners.AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            UnityBanners.AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            UnityBanners.AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
        }

        layoutParams.gravity = gravity

        val safeInsets = safeInsetsProvider()
        // Margins move a gravity-placed view away from the nav bar and the cutout. For example,
        // BottomCenter with a 48 px bottom inset sits 48 px above the screen edge.
        layoutParams.setMargins(
            safeInsets.left,
            safeInsets.top,
            safeInsets.right,
            safeInsets.bottom
        )

        return layoutParams
    }

    private fun createLayoutParams(xCoordinate: Double, yCoordinate: Double): FrameLayout.LayoutParams {
        val (widthDp, heightDp) = getAdSizeDp()
        val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDp)
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)
        // Fractional dp values are truncated before conversion. For example, x = 10.7 becomes 10
        // dp, and at density 3.0 that is 30 px, added on top of the left safe inset.
        val xCoordinatePx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yCoordinatePx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())

        GarsavanLogger.info(TAG, "$adFormatName size (coords): $widthDp x $heightDp dp at ($xCoordinate, $yCoordinate) dp")

        val layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        layoutParams.gravity = Gravity.TOP or Gravity.START

        val safeInsets = safeInsetsProvider()
        // With gravity TOP|START only the left and top margins move the view. The right and bottom
        // margins only keep a view too large to fit inside the insets.
        layoutParams.setMargins(
            safeInsets.left + xCoordinatePx,
            safeInsets.top + yCoordinatePx,
            safeInsets.right,
            safeInsets.bottom
        )

        return layoutParams
    }

    // With LevelPlay mediation, a null adaptive size from LevelPlay falls back to the MAX height
    // for the same width.
    private fun adaptiveBannerHeightDpFor(widthDp: Int): Int {
        val mediationType = mediationTypeProvider()

        return if (mediationType == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
            val adaptiveSize = LevelPlayAdSize.createAdaptiveAdSize(activity, widthDp)
            adaptiveSize?.height ?: MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        } else {
            MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        }
    }

    // The MREC size is fixed by MaxAdFormat.MREC. The banner height here always comes from MAX,
    // even when mediation is LevelPlay, unlike setWidth.
    private fun getAdSizeDp(): Pair<Int, Int> {
        if (isMrec) {
            val mrecSize = MaxAdFormat.MREC.size
            return Pair(mrecSize.width, mrecSize.height)
        }

        // Banner width follows the visible window frame, not the full display. For example, 1080
        // px at density 3.0 gives 360 dp, and the MAX adaptive height is then computed for 360 dp.
        val windowFrame = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(windowFrame)

        val widthDp = AppLovinSdkUtils.pxToDp(activity, windowFrame.width())
        val heightDp = MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height

        return Pair(widthDp, heightDp)
    }

    // Each ad unit's view is attached to rootView next to the others; attaching it again only
    // moves it to the end with the new layout params.
    private fun attachAdView(adView: GarsavanAdView, layoutParams: FrameLayout.LayoutParams) {
        // Remove the view if it is already here, to avoid adding it twice. The other ad units'
        // views stay.
        rootView.removeView(adView)

        // If the AdView has already been add, remove it first from it's
        // parent before adding it to prevent crash
        if (adView.parent != null) {
            (adView.parent as? ViewGroup)?.removeView(adView)
        }
        rootView.visibility = View.VISIBLE
        rootView.addView(adView, layoutParams)
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Show called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }

            adView.visibility = View.VISIBLE

            // show() restarts refresh each time unless it was disabled. hide() always stops it but
            // leaves the disabled set unchanged.
            if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                adView.startAutoRefresh()
            }
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView == null) {
                GarsavanLogger.warn(TAG, "Hide called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }

            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        }
    }

    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Manual loads are allowed only when auto-refresh is off for this ad unit. Otherwise the
        // ad view's refresh cycle does the loading.
        if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            GarsavanLogger.warn(TAG, "load() ignored for adUnitId '$adUnitId': auto-refresh is enabled and handles loading. Call stopAutoRefresh() first if you want to load manually.")
            return
        }
        adView.load()
    }

    fun startAutoRefresh(adUnitId: String) {
        // The flag is updated even when no view exists yet, so a later createAdView honors it.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)

        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.startAutoRefresh()
        } else {
            GarsavanLogger.warn(TAG, "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun stopAutoRefresh(adUnitId: String) {
        // Recorded even before creation: createAdView, show() and setWidth all check this set and
        // keep refresh stopped.
        disabledAutoRefreshAdUnitIds.add(adUnitId)

        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.stopAutoRefresh()
        } else {
            GarsavanLogger.warn(TAG, "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setPlacement(adUnitId: String, placement: String?) {
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.setPlacement(placement)
        } else {
            GarsavanLogger.warn(TAG, "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to apply when the ad view is created
            extraParametersToSetAfterCreate
                .getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info(
                TAG,
                "setExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation."
            )
        } else {
            adView.setExtraParameterForKey(key, value)
        }
    }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to apply when the ad view is created
            localExtraParametersToSetAfterCreate
                .getOrPut(adUnitId) { mutableMapOf() }[key] = value
            GarsavanLogger.info(
                TAG,
                "setLocalExtraParameterForKey called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation."
            )
        } else {
            adView.setLocalExtraParameterForKey(key, value)
        }
    }

    fun setCustomData(adUnitId: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to apply when the ad view is created
            customDataToSetAfterCreate[adUnitId] = value
            GarsavanLogger.info(
                TAG,
                "setCustomData called before $adFormatName was created for adUnitId: $adUnitId. " +
                    "Buffering value to apply on creation."
            )
        } else {
            adView.setCustomData(value)
        }
    }

    // The entries go at once on the caller's thread, so a create right after makes a new view.
    // The view is removed on the UI thread, so removal cannot race with the posted attach from
    // createAdView. Buffers are cleared too, so values set before a re-create do not come back.
    fun destroy(adUnitId: String) {
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        layoutModeMap.remove(adUnitId)

        // Clear buffered configuration
        extraParametersToSetAfterCreate.remove(adUnitId)
        localExtraParametersToSetAfterCreate.remove(adUnitId)
        customDataToSetAfterCreate.remove(adUnitId)

        val adView = adsMap.remove(adUnitId)
        activity.runOnUiThread {
            if (adView != null) {
                rootView.removeView(adView)
                // rootView is hidden once no ad views are left, so an empty overlay stays out of
                // the layout.
                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }
                adView.destroy()
            }
        }
    }

    /**
     * Overrides the default banner size with the specified width.
     * The height is calculated automatically based on the width using the adaptive size formula.
     *
     * The width is also passed to the ad view's adaptive width override so that the ad is
     * loaded for the requested width, keeping the visual layout and the ad size in sync.
     *
     * @param adUnitId The ad unit identifier.
     * @param widthDp  The desired banner width in dp.
     */
    fun setWidth(adUnitId: String, widthDp: Float) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setWidth is only supported for banner ads")
            return
        }

        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Width is checked before any work is posted to the UI thread. Zero, negative and NaN-free
        // non-positive values leave the layout and the loaded ad unchanged.
        if (widthDp <= 0) {
            GarsavanLogger.info(TAG, "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring")
            return
        }

        activity.runOnUiThread {
            // Truncated the same way as coordinates: 320.9 dp becomes 320 dp for both the layout
            // and the adaptive width override.
            val widthDpInt = widthDp.toInt()
            val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDpInt)

            // Compute adaptive height from the requested width.
            // Route through adaptiveBannerHeightDpFor so the mediation type (LevelPlay vs MAX)
            // is respected.
            val heightDpInt = adaptiveBannerHeightDpFor(widthDpInt)
            val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDpInt)

            // Update the container's layout params so the parent FrameLayout is sized correctly
            val lp = adView.layoutParams as? FrameLayout.LayoutParams
            if (lp != null) {
                lp.width = widthPx
                lp.height = heightPx
                adView.layoutParams = lp
            } else {
                adView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
            }

            // Load the ad with this width instead of the device-default.
            adView.setAdaptiveWidthOverride(widthDpInt)
            // Trigger a new load with the overridden width
            adView.load()
            // Keep auto-refresh stopped if it was disabled for this ad unit
            if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                adView.stopAutoRefresh()
            }

            GarsavanLogger.info(
                TAG,
                "Override banner size for adUnitId: $adUnitId to ${widthDpInt}x${heightDpInt}dp"
            )
        }
    }

    /**
     * Returns the adaptive banner height (in dp) for a given width.
     * Uses the MAX adaptive banner size.
     *
     * @param widthDp The reference width in dp.
     * @return The calculated banner height in dp, or 0 if the call is invalid.
     */
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }

        if (widthDp <= 0) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0")
            return 0.0
        }

        // This always uses the MAX formula and ignores the mediation type, so under LevelPlay it
        // can differ from the height setWidth applies.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    /**
     * Returns the current layout of the ad view as a JSON string.
     * The JSON contains: origin_x, origin_y, width, height — all in dp.
     *
     * @param adUnitId The ad unit identifier.
     * @return A JSON string with the layout info, or an empty string if the ad is not found.
     */
    fun getAdViewLayout(adUnitId: String): String {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "getAdViewLayout called but $adFormatName not found for adUnitId: $adUnitId")
            return ""
        }

        // This runs on the caller's thread, and before the first layout pass the width, height and
        // position are all 0.
        val screenLocation = IntArray(2)
        adView.getLocationOnScreen(screenLocation)

        val originXDp = AppLovinSdkUtils.pxToDp(activity, screenLocation[0])
        val originYDp = AppLovinSdkUtils.pxToDp(activity, screenLocation[1])
        val widthDp = AppLovinSdkUtils.pxToDp(activity, adView.width)
        val heightDp = AppLovinSdkUtils.pxToDp(activity, adView.height)

        // Values are written as strings.
        return JSONObject().apply {
            put("origin_x", originXDp.toString())
            put("origin_y", originYDp.toString())
            put("width", widthDp.toString())
            put("height", heightDp.toString())
        }.toString()
    }

    /**
     * Sets the background color of the banner.
     *
     * @param adUnitId The ad unit identifier.
     * @param hexColorCode The hex color string (e.g. "#FF5733").
     */
    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setBackgroundColor is only supported for banner ads")
            return
        }

        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn(TAG, "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Parse before scheduling on the UI thread so invalid color input
        // is reported synchronously at the API call site.
        val color = try {
            Color.parseColor(hexColorCode)
        } catch (ex: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid hex color code for $adFormatName: $hexColorCode", ex, false)
            return
        }

        activity.runOnUiThread {
            adView.setBackgroundColor(color)
        }
    }

    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight,
        ;

        companion object {
            /**
             * Matching is exact and case-sensitive on the enum name ("bottomcenter" fails). A miss
             * throws IllegalStateException on the calling thread, before anything is posted to the
             * UI thread.
             */
            fun fromString(value: String): UnityBanners.AdViewPosition {
                return entries.firstOrNull { it.name == value }
                    ?: error("Invalid AdViewPosition: $value")
            }
        }
    }

    companion object {
        private const val TAG = "UnityBanners"

        /**
         * Insets are read each time layout params are built, not once, so later calls see the
         * window's current insets. Before the decor view is attached rootWindowInsets can be null,
         * which gives zero insets.
         */
        private fun defaultSafeInsets(activity: Activity): Rect {
            // [WindowInsets.getInsets] is only available with API 30+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return Rect()
            }

            val windowInsets = activity.window?.decorView?.rootWindowInsets
            return computeSafeInsets(windowInsets)
        }

        /**
         * Computes safe insets from the navigation bars and the display cutout.
         */
        internal fun computeSafeInsets(windowInsets: WindowInsets?): Rect {
            val safeInsets = Rect()

            // [WindowInsets.getInsets] is only available with API 30+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || windowInsets == null) {
                return safeInsets
            }

            val navBarsInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            safeInsets.set(navBarsInsets.left, navBarsInsets.top, navBarsInsets.right, navBarsInsets.bottom)

            val displayCutout = windowInsets.displayCutout
            if (displayCutout != null) {
                safeInsets.left = max(safeInsets.left, displayCutout.safeInsetLeft)
                safeInsets.top = max(safeInsets.top, displayCutout.safeInsetTop)
                safeInsets.right = max(safeInsets.right, displayCutout.safeInsetRight)
                safeInsets.bottom = max(safeInsets.bottom, displayCutout.safeInsetBottom)
            }

            return safeInsets
        }
    }
}
