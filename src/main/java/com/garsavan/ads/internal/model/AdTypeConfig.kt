/*
 * Holds one ad type's units, cooldown, low-CPM show percentage and swapRvInter flag; omitted
 * values default to no units, Strategy constants and false.
 */
package com.garsavan.ads.internal.model

internal data class AdTypeConfig(
    val adUnits: List<AdUnit> = emptyList(),

    val cooldownSeconds: Int = Strategy.DEFAULT_COOLDOWN_SECONDS,
    val lowCpmShowPercentage: Float = Strategy.DEFAULT_LOW_CPM_SHOW_PERCENTAGE,
    val swapRvInter: Boolean = false,
)
