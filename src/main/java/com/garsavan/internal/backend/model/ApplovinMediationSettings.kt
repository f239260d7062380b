package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Settings that control SDK logic for AppLovin mediation.
 *
 * @property autoRetryHighCpm Whether the SDK should automatically retry high-CPM requests.
 * @property backToBackHighCpm Whether the SDK should perform back-to-back high-CPM calls.
 * @property overrideBidFloorKey Key used for overriding bid floors.
 *   Defaults to [DEFAULT_OVERRIDE_BID_FLOOR_KEY] when not present in the model.
 */
@Serializable
data class ApplovinMediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
    val overrideBidFloorKey: String? = DEFAULT_OVERRIDE_BID_FLOOR_KEY
) {
    /**
     * An absent key in the decoded model falls back to this default, while an explicit null stays
     * null, so callers must still handle a missing override key.
     */
    companion object {
        /** Default override bid floor key. */
        const val DEFAULT_OVERRIDE_BID_FLOOR_KEY = "jC7Fp"
    }
}
