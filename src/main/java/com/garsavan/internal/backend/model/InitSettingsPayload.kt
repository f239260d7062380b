/*
 * Serializable settings record holding two boolean flags and a string-to-integer map.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class InitSettingsPayload(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val adUnitsRegistered: Map<String, Int>
)
