package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Defines the rules for determining if an ad can be shown based on frequency capping.
 */
interface AdRules {
    /**
     * Checks if an ad of the specified format can be shown based on current frequency capping rules.
     *
     * @param adFormat The format of the ad to check
     * @param isHoldout Whether the user is in a holdout group (which bypasses frequency capping)
     * @return true if the ad can be shown, false otherwise
     */
    fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean

    /**
     * Records that an ad has been shown for frequency capping.
     *
     * @param adFormat The format of the ad that was shown
     * @param isHoldout Whether the user is in a holdout group (affects tracking)
     */
    fun logAdShown(adFormat: GarsavanAdFormatType, isHoldout: Boolean)
}
