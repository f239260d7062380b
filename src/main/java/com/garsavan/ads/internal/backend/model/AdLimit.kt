/*
 * Pairs a required TimeUnit with optional amount and limit values, which stay null when absent.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdLimit(
    val unit: TimeUnit,
    val amount: Int? = null,
    val limit: Int? = null
) {
    override fun toString(): String {
        return "{unit: $unit, amount: $amount, limit: $limit}"
    }
}
