/*
 * Serializable ads configuration whose two optional parts default to null, so absent fields decode
 * to null.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfiguration(
    val featureFlags: FeatureFlags? = null,
    val adFormats: AdFormats? = null
) {
    /**
     * Absent parts print as the literal null; trimMargin strips each line up to its | prefix.
     */
    override fun toString(): String =
        """
        |  {
        |    featureFlags: ${featureFlags?.toString() ?: "null"},
        |    adFormats: ${adFormats?.toString() ?: "null"}
        |  }
        """.trimMargin()
}
