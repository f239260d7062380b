/*
 * Groups ad units by ad format into five serializable lists.
 */
package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

/**
 * Any list absent from decoded input becomes empty, so callers never handle null.
 */
@Serializable
internal data class StrategyAdUnits(
    val interstitial: List<AdUnit> = emptyList(),
    val rewarded: List<AdUnit> = emptyList(),
    val banner: List<AdUnit> = emptyList(),
    val mrec: List<AdUnit> = emptyList(),
    val appOpen: List<AdUnit> = emptyList()
)
