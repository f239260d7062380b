/*
 * Sets out what an ad view placed in a layout as a FrameLayout must provide: loading, a listener,
 * placement and extra data, auto refresh and teardown.
 */
package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun load()
    abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    abstract fun setPlacement(placement: String?)
    abstract fun setCustomData(value: String?)

    /**
     * Only subclasses that override this react to a width override; the base ignores any value,
     * including null.
     */
    internal open fun setAdaptiveWidthOverride(widthDp: Int?) {
        // Default no-op
    }
    abstract fun destroy()
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
}
