/*
 * Models the backend's init reply; only inHoldout is required when decoding, and the other fields
 * are optional settings blocks.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigInitResponse (
    val inHoldout: Boolean,
    val applovin: ApplovinMediationSettings? = null,
    val levelplay: LevelPlayMediationSettings? = null,
    val adUnitsRegistered: AdUnitsRegistered? = null,
)
