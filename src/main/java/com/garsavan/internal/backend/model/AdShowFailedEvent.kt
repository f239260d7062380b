package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event that occurs when an ad fails to show (show failure)
 */
@Serializable
@SerialName("adShowFailed")
data class AdShowFailedEvent(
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
  val unfilledReason: String,
  override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
  // Always written, even though it only ever holds its default value
  @EncodeDefault
  override val eventType: String = "adShowFailed"
}
