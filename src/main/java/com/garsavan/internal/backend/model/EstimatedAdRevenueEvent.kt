/*
 * Holds one estimated ad revenue event as a kotlinx-serializable data class extending AdEvent,
 * pairing the common ad fields it overrides with revenue, placement, privacy and environment
 * fields.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("estimatedAdRevenue")
internal data class EstimatedAdRevenueEvent(
    // Common fields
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
    override val isHoldout: Boolean?,
    override val initOutcome: InitOutcome?,
    // Ad-specific fields
    val totalAmount: Double?,
    @EncodeDefault
    val currencyCode: String = "USD",
    val placementTag: String?,
    val placementFormat: String,
    val mediator: String,
    val overrideBidFloor: Double? = null,
    val isFallbackAdUnit: Boolean? = null,
    // Privacy & data sharing fields
    @EncodeDefault
    val hasUserConsent: Boolean = false,
    @EncodeDefault
    val doNotSell: Boolean = false,
    // Environment attributes
    override val environmentAttributes: EnvironmentAttributes? = null,
    @EncodeDefault
    override val eventType: String = "estimatedAdRevenue",
) : AdEvent()
