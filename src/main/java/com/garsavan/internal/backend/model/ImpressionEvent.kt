package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Ad-impression event.
 */
@Serializable
@SerialName("impression")
public data class ImpressionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val value: Double,
    @SerialName("impressionType") val type: String,
    val mediator: String,
    val source: String,
    val placement: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent() {
    // Always written, even though it only ever holds the default value.
    @EncodeDefault
    override val eventType: String = "impression"
}
