/*
 * Models a bid response analytics event: it carries the shared AdEvent fields plus the auction
 * outcome, which covers fill state, winning bid, latency, mediator and consent flags. @SerialName
 * sets the name kotlinx.serialization uses for this class.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("bidResponse")
internal data class BidResponseEvent(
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
    val isFilled: Boolean,
    val winningBidValue: Double?,
    @EncodeDefault val currencyCode: String = "USD",
    val latencyMillis: Long?,
    val placementFormat: String,
    val unfilledReason: String?,
    val placementTag: String?,
    val mediator: String,
    val overrideBidFloor: Double? = null,
    val isFallbackAdUnit: Boolean? = null,
    @EncodeDefault val hasUserConsent: Boolean = false,
    @EncodeDefault val doNotSell: Boolean = false,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    @EncodeDefault
    override val eventType: String = "bidResponse"
}
