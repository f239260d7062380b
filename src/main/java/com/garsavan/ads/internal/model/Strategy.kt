/*
 * Turns a backend strategy response into per-format ad configuration tied to a request ID.
 * fromResponse runs buildAdTypeConfig once for each of five formats, passing that format's ad unit
 * list and settings, either of which may be null. Each resulting config keeps only units with a
 * non-blank ID and fills absent settings from the companion defaults. configFor then picks the
 * config for a given format type.
 */
package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.AdFormatSettings
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.util.GarsavanLogger

internal data class Strategy(
    val requestId: String,
    val interstitial: AdTypeConfig = AdTypeConfig(),
    val rewarded: AdTypeConfig = AdTypeConfig(),
    val banner: AdTypeConfig = AdTypeConfig(),
    val mrec: AdTypeConfig = AdTypeConfig(),
    val appOpen: AdTypeConfig = AdTypeConfig(),
) {
    /**
     * Lookup by format type; appOpen has no branch here, so it is read only through its property.
     */
    fun configFor(adFormatType: GarsavanAdFormatType): AdTypeConfig = when (adFormatType) {
        GarsavanAdFormatType.INTER -> interstitial
        GarsavanAdFormatType.REWARD -> rewarded
        GarsavanAdFormatType.BANNER -> banner
        GarsavanAdFormatType.MREC -> mrec
    }


    companion object {
        private const val TAG = "Strategy"
        const val DEFAULT_COOLDOWN_SECONDS = 20
        const val DEFAULT_LOW_CPM_SHOW_PERCENTAGE = 0f


        fun fromResponse(requestId: String, response: FetchStrategyResponse): Strategy =
            Strategy(
                requestId = requestId,
                interstitial = buildAdTypeConfig(response.adUnits?.interstitial, response.settings?.interstitial),
                rewarded = buildAdTypeConfig(response.adUnits?.rewarded, response.settings?.rewarded),
                banner = buildAdTypeConfig(response.adUnits?.banner, response.settings?.banner),
                mrec = buildAdTypeConfig(response.adUnits?.mrec, response.settings?.mrec),
                appOpen = buildAdTypeConfig(response.adUnits?.appOpen, response.settings?.appOpen),
            )

        private fun buildAdTypeConfig(
            adUnits: List<AdUnit>?,
            settings: AdFormatSettings?,
        ): AdTypeConfig {
            // A null list is treated as empty, so no warning is logged and the config holds no
            // units.
            val allAdUnits = adUnits ?: emptyList()
            val usableAdUnits = allAdUnits.filter { it.hasUsableAdUnitId }
            // Example: three units, one with adUnitId "  ", leaves two usable and logs a warning
            // with count 1.
            val ignoredCount = allAdUnits.size - usableAdUnits.size
            if (ignoredCount > 0) {
                GarsavanLogger.warn(TAG, "Ignoring $ignoredCount strategy ad unit(s) with blank adUnitId")
            }

            // Each setting falls back on its own: settings present but cooldownSeconds null still
            // gives 20.
            val cooldownSeconds = settings?.cooldownSeconds ?: DEFAULT_COOLDOWN_SECONDS
            val lowCpmShowPercentage = settings?.lowCpmShowPercentage ?: DEFAULT_LOW_CPM_SHOW_PERCENTAGE

            return AdTypeConfig(
                adUnits = usableAdUnits,
                cooldownSeconds = cooldownSeconds,
                lowCpmShowPercentage = lowCpmShowPercentage,
                swapRvInter = settings?.swapRvInter ?: false,
            )
        }
    }
}
