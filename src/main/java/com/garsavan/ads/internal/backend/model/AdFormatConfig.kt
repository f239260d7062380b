/*
 * Per-format ad settings; each field has a default, so keys missing from decoded input fall back
 * to enabled, no delay and no limits.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class AdFormatConfig(
    val enabled: Boolean = true,
    val firstShowDelay: Int = 0,
    val limits: List<AdLimit> = emptyList()
) {
    /**
     * trimMargin cuts each line up to '|' and drops the blank first and last lines.
     */
    override fun toString(): String = """
        |      {
        |        enabled: $enabled,
        |        firstShowDelay: $firstShowDelay,
        |        limits: [${limits.joinToString(", ") { it.toString() }}]
        |      }
        """.trimMargin()
}
