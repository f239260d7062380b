/*
 * Bundles app, SDK, device, locale and session details into one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so by default decoding needs every field present, nullable ones
 * included.
 */
@Serializable
data class EnvironmentAttributes(
    val appVersion: String,
    val garsavanNativeSdk: String,
    val garsavanUnitySdk: String?,
    val platform: String,
    val osVersion: String,
    val buildNumber: String,
    val deviceModel: String,
    val deviceManufacturer: String?,
    val deviceType: String,
    val deviceMemory: Long,
    val locale: String,
    val localTimezone: String,
    val country: String?,
    val gaid: String?,
    val storeCountry: String?,
    val sessionCount: Long,
    val lastSessionLength: Long,
)
