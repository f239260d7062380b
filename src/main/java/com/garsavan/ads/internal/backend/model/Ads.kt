/*
 * Serializable holder for optional Applovin and LevelPlay ad settings, each defaulting to null.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class Ads(
    val applovin: ApplovinAd? = null,
    val levelplay: LevelPlayAd? = null
)
