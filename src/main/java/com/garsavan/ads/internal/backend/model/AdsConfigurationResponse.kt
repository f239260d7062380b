/*
 * Decodes an optional AdsConfiguration from JSON under either the adsConfiguration or the
 * ads_configuration key, and leaves it null when the key is absent.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class AdsConfigurationResponse(
    @JsonNames("adsConfiguration", "ads_configuration")
    val adsConfiguration: AdsConfiguration? = null
) {
    /**
     * trimMargin removes everything up to each leading bar, so the result is a two-line, indented
     * text dump.
     */
    override fun toString(): String = """
        |AdsConfigurationResponse:
        |  adsConfiguration: $adsConfiguration
        """.trimMargin()
}
