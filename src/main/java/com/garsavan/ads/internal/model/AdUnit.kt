/*
 * Holds one serializable ad unit entry; fields other than adUnitId fall back to defaults when
 * omitted.
 */
package com.garsavan.ads.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdUnit(
    val adUnitId: String,
    val mediator: String = "",
    val isFallback: Boolean = false,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val inCooldownGroup: Boolean = false,
) {
    /**
     * Whitespace-only IDs also count as unusable.
     */
    val hasUsableAdUnitId: Boolean
        get() = adUnitId.isNotBlank()
}
