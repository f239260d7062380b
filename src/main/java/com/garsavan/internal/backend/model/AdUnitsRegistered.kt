/*
 * Groups registered ad units by format for serialization; each of the five lists defaults to empty
 * when absent from input.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdUnitsRegistered(
    val interstitial: List<RegisteredAdUnit> = emptyList(),
    val rewarded: List<RegisteredAdUnit> = emptyList(),
    val banner: List<RegisteredAdUnit> = emptyList(),
    val mrec: List<RegisteredAdUnit> = emptyList(),
    val appOpen: List<RegisteredAdUnit> = emptyList(),
)
