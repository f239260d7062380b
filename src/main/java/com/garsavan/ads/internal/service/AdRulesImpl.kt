package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.TimeUnit
import com.garsavan.internal.service.TimeProvider

/**
 * Rules implementation for determining if an ad can be shown based on frequency capping.
 * This implementation uses a time-based approach without shared preferences.
 */
internal class AdRulesImpl(
    private val timeProvider: TimeProvider,
    private val getAdsConfigurationAdFormats: () -> AdFormats?
) : AdRules {

    /**
     * Both logs are kept newest first, since logAdShown inserts at index 0; the window count in
     * canShowAd depends on this order and stops at the first entry that is too old.
     */
    private val rewardedAdsTimeLog = mutableListOf<Long>()
    private val interstitialAdsTimeLog = mutableListOf<Long>()
    /**
     * The first-show delay is measured from when this object is built, not from any stored launch
     * time, so it starts over with each new instance.
     */
    private val startTime: Long = timeProvider.currentTimeMillis()

    /**
     * Records that an ad has been shown for frequency capping.
     * Only logs ads that aren't in the hold-out group.
     */
    override fun logAdShown(adFormat: GarsavanAdFormatType, isHoldout: Boolean) {
        if (isHoldout) {
            return
        }
        
        val currentTime = timeProvider.currentTimeMillis()
        when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog.add(0, currentTime)
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog.add(0, currentTime)
            else -> { /* No tracking for other ad types */ }
        }
    }

    /**
     * Checks if an ad can be shown based on frequency capping rules.
     * Hold-out users bypass all frequency capping restrictions.
     */
    override fun canShowAd(adFormat: GarsavanAdFormatType, isHoldout: Boolean): Boolean {
        // Hold-out users can always show ads
        if (isHoldout) {
            return true
        }

        // When no configuration is available, capping is not applied and the ad is allowed.
        val formats = getAdsConfigurationAdFormats() ?: run {
            return true
        }

        // Get the format configuration for the specific ad format
        val formatConfig = when (adFormat) {
            GarsavanAdFormatType.REWARD -> formats.rewarded
            GarsavanAdFormatType.INTER -> formats.interstitial
            else -> null
        } ?: return false

        // Check if ad format is enabled
        if (!formatConfig.enabled) {
            return false
        }

        // Check if we're still in the first show delay period
        val appRunningTimeSeconds = (timeProvider.currentTimeMillis() - startTime) / 1000
        // The elapsed time is cut down to whole seconds, so a firstShowDelay of 30 allows the ad
        // once 30 full seconds have passed.
        if (appRunningTimeSeconds < formatConfig.firstShowDelay) {
            return false
        }

        // Get the appropriate log list
        val shownAdsTimeLog = when (adFormat) {
            GarsavanAdFormatType.REWARD -> rewardedAdsTimeLog
            GarsavanAdFormatType.INTER -> interstitialAdsTimeLog
            else -> return false
        }

        val currentTime = timeProvider.currentTimeMillis()

        // Check each frequency capping limit
        for (limit in formatConfig.limits) {
            // A limit that is missing its amount or its count is skipped instead of blocking the
            // ad.
            val timeAmount = limit.amount ?: continue
            val limitCount = limit.limit ?: continue
            
            var timeAmountInSeconds = timeAmount

            // Convert to seconds based on time unit
            when (limit.unit) {
                // For example, amount 2 with HOUR gives 7200 seconds, which makes a window of
                // 7,200,000 ms.
                TimeUnit.HOUR -> timeAmountInSeconds *= 3600
                TimeUnit.MINUTE -> timeAmountInSeconds *= 60
                TimeUnit.SECOND -> { /* Already in seconds */ }
            }

            // Count ads shown within the time window (log is newest first)
            val counter = shownAdsTimeLog
                .asSequence()
                .takeWhile { timeLog ->
                    (currentTime - timeLog) <= timeAmountInSeconds * 1000L
                }
                .count()

            // If we've reached the limit, don't show the ad
            if (counter > 0 && counter >= limitCount) {
                return false
            }
        }

        return true
    }

}
