/*
 * Describes one ad click as a serializable record that carries the shared AdEvent fields plus an
 * optional placement tag, serialized under the name "adClicked".
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isHoldout, initOutcome and environmentAttributes default to null, so callers may leave them out,
 * but placementTag has no default and must always be passed, even when it is null.
 */
@Serializable
@SerialName("adClicked")
internal data class AdClickedEvent(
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
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean? = null,
    override val initOutcome: InitOutcome? = null,
    val placementTag: String?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written, even though it only ever holds its default value
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "adClicked"
}
