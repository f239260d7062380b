/*
 * Models an ad-hidden event as a serializable record that supplies the fields its AdEvent base
 * requires and adds an optional placement tag. The "adHidden" serial name identifies this subclass
 * when it is encoded polymorphically, and eventType repeats that same value as an ordinary field.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediationCountryCode and environmentAttributes default to null, so callers may leave them
 * out. The other nullable fields, such as adSource and placementTag, have no default and must be
 * passed explicitly, even when their value is null.
 */
@Serializable
@SerialName("adHidden")
internal data class AdHiddenEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String,
    override val adLoadId: String,
    override val cpmFloorAdUnitId: String,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String? = null,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    val placementTag: String?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written so the discriminator value is present in the payload
    @EncodeDefault
    override val eventType: String = "adHidden"
}
