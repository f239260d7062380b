/*
 * Serializes a user ID together with a nested ConfigDeviceInfo object.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigInitRequest(
    val userId: String,
    val deviceInfo: ConfigDeviceInfo,
)
