package com.garsavan.internal.backend.model

/**
 * This data class represents the mediation settings configuration for the garsavan SDK.
 * It contains settings that control various mediation behaviors.
 *
 * @property autoRetryHighCpm Whether the high CPM behaviour applies to ad retries
 * @property backToBackHighCpm Whether the high CPM behaviour applies back to back
 * @property overrideBidFloorKey Key of an overriding bid floor, or null if none is set
 */
data class MediationSettings(
    val autoRetryHighCpm: Boolean,
    val backToBackHighCpm: Boolean,
    val overrideBidFloorKey: String? = null
)
