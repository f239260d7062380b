/*
 * Serializable strategy payload with optional settings and ad units, where hasAdUnits checks both
 * the interstitial and rewarded lists.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FetchStrategyResponse(
    val settings: StrategySettings? = null,
    val adUnits: StrategyAdUnits? = null,
) {
    fun hasAdUnits(): Boolean {
        // A missing adUnits block counts as having no units; otherwise one usable id in either
        // list makes this true.
        val strategyAdUnits = adUnits ?: return false
        return strategyAdUnits.interstitial.any { it.hasUsableAdUnitId } ||
            strategyAdUnits.rewarded.any { it.hasUsableAdUnitId }
    }
}
