/*
 * Serializable record of one ad request: format, country, platform and id.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class LevelPlayAd(
    val adFormat: String,
    val countryCode: String,
    val platform: String,
    val requestId: String
)
