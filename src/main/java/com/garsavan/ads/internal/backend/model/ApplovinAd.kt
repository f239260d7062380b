/*
 * Serializable ad request record whose four string fields have no defaults, so decoding fails
 * unless all are present.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ApplovinAd(
    val adFormat: String,
    val countryCode: String,
    val platform: String,
    val requestId: String
)
