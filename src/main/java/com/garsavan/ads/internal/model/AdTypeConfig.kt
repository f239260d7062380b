package com.garsavan.ads.internal.model

/**
 * With no arguments this gives no ad units, a 20-second cooldown and zero low-CPM percentage.
 */
internal data class AdTypeConfig(
    val adUnits: List<AdUnit> = emptyList(),

    val cooldownSeconds: Int = 20 ,
    val lowCpmShowPercentage: Float = 0f,
    val swapRvInter: Boolean = false,
)
