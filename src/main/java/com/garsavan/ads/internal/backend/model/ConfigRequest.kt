/*
 * Serializable payload that bundles a user id, device details and ad-network settings; its
 * toString renders these fields as an indented, multi-line block.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

/**
 * Request payload for fetching app configuration.
 */
@Serializable
internal data class ConfigRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads,
) {
    override fun toString(): String {
        // Applovin is checked first, so if both networks are set only its block is printed; if
        // neither is set, a placeholder line is used instead.
        val adsStr = when {
            ads.applovin != null -> """
            |    applovin: {
            |      adFormat: ${ads.applovin.adFormat}
            |      countryCode: ${ads.applovin.countryCode}
            |      platform: ${ads.applovin.platform}
            |      requestId: ${ads.applovin.requestId}
            |    }
            """.trimMargin()
            ads.levelplay != null -> """
            |    levelplay: {
            |      adFormat: ${ads.levelplay.adFormat}
            |      countryCode: ${ads.levelplay.countryCode}
            |      platform: ${ads.levelplay.platform}
            |      requestId: ${ads.levelplay.requestId}
            |    }
            """.trimMargin()
            else -> "|    (none)"
        }
        // The placeholder keeps its leading bar so that this outer trimMargin strips it along with
        // the indentation.
        return """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        |  ads:
        $adsStr
        """.trimMargin()
    }
}
