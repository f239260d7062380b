/*
 * Hosts one AppLovin MAX banner or MREC view inside a GarsavanAdView and rebuilds it on every
 * load. Each public call launches work on a main-dispatcher scope, so loads, setters, refresh
 * control and destroy run one at a time in the order they were launched. The setters remember
 * their values and also push them into the live view, and load replays the remembered values into
 * each new view. Revenue and review events carry the load id generated at the start of that load.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * By default the view provider uses the plain MaxAdView constructor when no config is given. With
 * a config, it reflectively calls the constructor that takes the configuration object instead of a
 * Context.
 */
internal class ApplovinAdView(
    context: Context,
    internal val adUnitId: String,
    internal val adFormat: GarsavanAdFormatType,
    private val isAdaptive: Boolean,
    internal val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val applovinAdViewProvider: (String, Any?) -> MaxAdView = { id, config ->
        val format = when (adFormat) {
            // Only BANNER and MREC map to a MAX format. Any other format makes error throw an
            // IllegalStateException when a view is created, which happens inside load's coroutine.
            GarsavanAdFormatType.BANNER -> MaxAdFormat.BANNER
            GarsavanAdFormatType.MREC -> MaxAdFormat.MREC
            else -> error("Unsupported ad format: $adFormat")
        }
        if (config == null) {
            MaxAdView(id, format, context)
        } else {
            // The configuration class is looked up by name, so this path only runs when the
            // builder has already produced a config object of that class.
            val configClass = Class.forName(MAX_AD_VIEW_CONFIGURATION_CLASS)
            MaxAdView::class.java
                .getConstructor(String::class.java, MaxAdFormat::class.java, configClass)
                .newInstance(id, format, config) as MaxAdView
        }
    },
    private val adaptiveWidthConfigBuilder: (Int) -> Any? = { widthDp ->
        buildAdaptiveWidthConfig(widthDp)
    },
) : GarsavanAdView(context) {
    internal val formatLabel: String = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    // These stores outlive individual MaxAdView instances, because each load discards the old view
    // and must reapply everything to the new one.
    private val extraParameters = mutableMapOf<String, String?>()
    private val localExtraParameters = mutableMapOf<String, Any?>()
    private var customData: String? = null

    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    // Set from consentSnapshotProvider at the start of each load. servedConsent is the snapshot
    // this class passes when tracking revenue.
    @Volatile
    internal var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    @Volatile
    internal var servedConsent: ConsentSnapshot = ConsentSnapshot()

    override fun setAdaptiveWidthOverride(widthDp: Int?) {
        // Non-positive widths clear the override. For example, 0 or -5 become null, while 360 is
        // kept.
        adaptiveWidthDpOverride = widthDp?.takeIf { it > 0 }
    }

    // All launched blocks run on the main dispatcher, so the mutable maps and maxAdView are only
    // touched there.
    private val scope = CoroutineScope(DispatcherProvider().main)

    @Volatile
    internal var listener: GarsavanAdsAdViewCallback? = null

    @Volatile
    private var placement: String? = null

    var maxAdView: MaxAdView? = null

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        // The callback is assigned asynchronously. Anything that reads listener before this
        // coroutine runs still sees the previous value.
        scope.launch { listener = callback }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun load() {
        load(AndroidHandler.createHandler())
    }

    private fun load(handler: Handler) {
        scope.launch {
            // The same id is passed as both arguments of toGarsavanAdInternal and to the listener
            // closure, tying every event to this load.
            val adLoadId = uniqueIdGenerator()
            pendingConsent = consentSnapshotProvider()

            // The old view is destroyed and removed first, so the layout never holds more than one
            // MaxAdView.
            maxAdView?.let {
                it.destroy()
                removeView(it)
            }
            maxAdView = null
            // This call can throw for unsupported formats, before maxAdView is reassigned.
            val newAdView = createMaxAdView(adUnitId)

            maxAdView = newAdView
            newAdView.setPlacement(placement)
            newAdView.setListener(createAdListener(adLoadId, handler))
            newAdView.setRevenueListener { ad: MaxAd ->
                val internalAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackRevenue(internalAd, servedConsent)
                // The revenue is tracked on the thread that delivers the revenue event. The app
                // callback is posted to the handler created in load().
                handler.post {
                    listener?.onAdRevenuePaid(internalAd.toGarsavanAd())
                }
            }
            // The review listener is attached only when a reporter was supplied.
            reviewReporter?.let { reporter ->
                newAdView.setAdReviewListener { creativeId: String, ad: MaxAd ->
                    reporter.report(creativeId, ad.toGarsavanAdInternal(adLoadId, adLoadId))
                }
            }
            newAdView.setBackgroundColor(Color.TRANSPARENT)
            extraParameters.forEach { (key, value) ->
                newAdView.setExtraParameter(key, value)
            }
            localExtraParameters.forEach { (key, value) ->
                newAdView.setLocalExtraParameter(key, value)
            }
            customData?.let { newAdView.setCustomData(it) }
            // loadAd is issued before the view is attached. Both happen in the same main-thread
            // block.
            newAdView.loadAd()

            addView(
                newAdView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    private fun createAdListener(adLoadId: String, handler: Handler): MaxAdViewAdListener {
        return ApplovinAdViewCreateAdListenerClosure(adLoadId, this, handler)
    }

    private fun createMaxAdView(adUnitId: String): MaxAdView {
        // The override is used only for adaptive banners. For example, a 320 dp override on an
        // MREC or on a non-adaptive banner yields null here.
        val widthOverrideDp = adaptiveWidthDpOverride?.takeIf {
            adFormat == GarsavanAdFormatType.BANNER && isAdaptive
        }

        val adaptiveConfig: Any? = widthOverrideDp?.let { widthDp ->
            val config = adaptiveWidthConfigBuilder(widthDp)
            // When the config cannot be built, a warning is logged and null flows on, so the plain
            // constructor is used.
            if (config == null) {
                GarsavanLogger.warn(
                    TAG,
                    "Adaptive banner width override (${widthDp} dp) ignored: " +
                        "requires AppLovin MAX 13.2.0+ at runtime. Falling back to the " +
                        "default anchored adaptive width."
                )
            }
            config
        }

        val view = applovinAdViewProvider(adUnitId, adaptiveConfig)

        // The adaptive_banner extra is set only when no configuration object carries the adaptive
        // settings. MREC views never get it.
        if (adFormat == GarsavanAdFormatType.BANNER && adaptiveConfig == null) {
            view.setExtraParameter("adaptive_banner", if (isAdaptive) "true" else "false")
        }

        return view
    }

    override fun startAutoRefresh() {
        scope.launch {
            // If no view exists, such as before the first load or after destroy, the call only
            // logs a warning.
            maxAdView?.startAutoRefresh() ?: run {
                GarsavanLogger.warn(TAG, "startAutoRefresh called but maxAdView is null")
            }
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            maxAdView?.let { adView ->
                adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                adView.stopAutoRefresh()
            } ?: run {
                GarsavanLogger.warn(TAG, "stopAutoRefresh called but maxAdView is null")
            }
        }
    }

    override fun destroy() {
        scope.launch {
            maxAdView?.let {
                // Listeners are cleared before destroy, so no event from the old view reaches this
                // instance afterwards.
                it.setListener(null)
                it.setRevenueListener(null)
                it.setAdReviewListener(null)
                it.destroy()
                removeView(it)
            }
            // After this, refresh calls only log warnings and setters only store values, until
            // load creates a new view.
            maxAdView = null
        }
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch {
            // The value is stored even when no view exists yet, so the next load applies it.
            extraParameters[key] = value
            maxAdView?.setExtraParameter(key, value)
        }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            localExtraParameters[key] = value
            maxAdView?.setLocalExtraParameter(key, value)
        }
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            customData = value
            maxAdView?.setCustomData(value)
        }
    }

    companion object {
        private const val TAG = "ApplovinAdView"
        private const val MAX_AD_VIEW_CONFIGURATION_CLASS =
            "com.applovin.mediation.MaxAdViewConfiguration"

        // Builds an anchored adaptive MaxAdViewConfiguration reflectively.
        // Returns null on any reflection failure; callers fall back to the default MaxAdView(...)
        // constructor.
        internal fun buildAdaptiveWidthConfig(widthDp: Int): Any? {
            // Any exception thrown while looking up classes, finding methods or invoking them
            // becomes a null result.
            return runCatching {
                val configurationClass = Class.forName(MAX_AD_VIEW_CONFIGURATION_CLASS)
                val builderClass = Class.forName("$MAX_AD_VIEW_CONFIGURATION_CLASS\$Builder")
                val adaptiveTypeClass =
                    Class.forName("$MAX_AD_VIEW_CONFIGURATION_CLASS\$AdaptiveType")
                // The enum constant is obtained through its static valueOf, so the receiver passed
                // to invoke is null.
                val anchored = adaptiveTypeClass.getMethod("valueOf", String::class.java)
                    .invoke(null, "ANCHORED")

                val builder = configurationClass.getMethod("builder").invoke(null)
                builderClass.getMethod("setAdaptiveType", adaptiveTypeClass).invoke(builder, anchored)
                // javaPrimitiveType selects an int parameter rather than Integer, which is what
                // getMethod needs to find this setter.
                builderClass.getMethod("setAdaptiveWidth", Int::class.javaPrimitiveType)
                    .invoke(builder, widthDp)
                builderClass.getMethod("build").invoke(builder)
            }.getOrNull()
        }
    }
}
