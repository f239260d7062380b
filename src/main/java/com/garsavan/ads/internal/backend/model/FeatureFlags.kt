/*
 * Backend-driven SDK switch; the default lets a payload without this field decode as disabled, and
 * toString prints the flag as an indented block.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Backend-driven SDK feature flags.
 */
@Serializable
internal data class FeatureFlags(
    val rewardedInterstitialFallbackEnabled: Boolean = false,
) {
    override fun toString(): String = """
        |    {
        |      rewardedInterstitialFallbackEnabled: $rewardedInterstitialFallbackEnabled
        |    }
        """.trimMargin()
}
