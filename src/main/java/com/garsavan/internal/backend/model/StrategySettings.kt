package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Strategy settings per ad format. Every format is optional and defaults to null.
 */
@Serializable
data class StrategySettings(
    val interstitial: AdFormatSettings? = null,
    val rewarded: AdFormatSettings? = null,
    val banner: AdFormatSettings? = null,
    val mrec: AdFormatSettings? = null,
    val appOpen: AdFormatSettings? = null,
)
