/*
 * Serializable device details for kotlinx.serialization; the Unity SDK version and country code
 * may be null, and platform defaults to android.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigDeviceInfo(
    val timezone: String,
    val locale: String,
    val garsavanNativeSdk: String,
    val garsavanUnitySdk: String? = null,
    val countryCode: String? = null,
    val platform: String = "android",
)
