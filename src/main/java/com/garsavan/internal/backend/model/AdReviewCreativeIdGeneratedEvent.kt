/*
 * Describes one ad event, sent when an ad review creative id is generated, as a serializable
 * record that fills in every property `AdEvent` declares. The constructor takes all values except
 * `eventType`, which is fixed in the body so the encoded output names the event itself.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("adReviewCreativeIdGenerated")
internal data class AdReviewCreativeIdGeneratedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String?,
    override val adLoadId: String?,
    override val cpmFloorAdUnitId: String?,
    override val adFormat: String,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written, even though it only ever holds its default value.
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "adReviewCreativeIdGenerated"
}
