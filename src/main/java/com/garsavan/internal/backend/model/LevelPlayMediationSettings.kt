/*
 * Holds two LevelPlay mediation flags, each false when missing from decoded input.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class LevelPlayMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false
)
