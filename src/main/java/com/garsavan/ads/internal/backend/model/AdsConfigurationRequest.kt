/*
 * Serializable request pairing a user id with device info, with a custom multi-line toString.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfigurationRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
) {
    /**
     * Shows only store, timezone and locale from deviceInfo rather than its whole toString;
     * trimMargin removes the leading | margins.
     */
    override fun toString(): String {
        val store = deviceInfo.store
        val timezone = deviceInfo.timezone
        val locale = deviceInfo.locale
        return """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: $store
        |    timezone: $timezone
        |    locale: $locale
        """.trimMargin()
    }
}
