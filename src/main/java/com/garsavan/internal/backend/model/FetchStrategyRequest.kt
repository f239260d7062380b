/*
 * Plain serializable holder of a user id, a request id and a ConfigDeviceInfo.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FetchStrategyRequest(
    val userId: String,
    val requestId: String,
    val deviceInfo: ConfigDeviceInfo,
)
