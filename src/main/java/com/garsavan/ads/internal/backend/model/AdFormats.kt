/*
 * Holds optional settings for five ad formats, decoded from serialized data: any missing format
 * stays null, and the app_open key fills appOpen.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdFormats(
    val interstitial: AdFormatConfig? = null,
    val rewarded: AdFormatConfig? = null,
    val banner: AdFormatConfig? = null,
    @SerialName("app_open")
    val appOpen: AdFormatConfig? = null,
    val mrec: AdFormatConfig? = null
) {
    override fun toString(): String {
        // trimMargin cuts each line up to its bar, leaving an indented block where absent formats
        // print as null.
        return """
        |    {
        |      interstitial: ${interstitial?.toString() ?: "null"},
        |      rewarded: ${rewarded?.toString() ?: "null"},
        |      banner: ${banner?.toString() ?: "null"},
        |      appOpen: ${appOpen?.toString() ?: "null"},
        |      mrec: ${mrec?.toString() ?: "null"}
        |    }
        """.trimMargin()
    }
}
