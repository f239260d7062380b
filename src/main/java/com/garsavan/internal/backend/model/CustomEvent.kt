/*
 * Describes an event whose extra data is free-form JSON, serializable as a CoreEvent subtype.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * In polymorphic JSON, the discriminator value "custom" selects this class; both nullable fields
 * default to null, so input may omit them.
 */
@SerialName("custom")
@Serializable
data class CustomEvent(
    override val eventType: String,
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent()
