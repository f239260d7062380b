/*
 * Holds a partial update of one user's state as JSON-valued attributes, with optional environment
 * attributes, and serializes as a StateUpdateEvent subtype.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * In polymorphic serialization, the SerialName value becomes the type discriminator, and eventType
 * carries the same string as a regular field.
 */
@Serializable
@SerialName("partialStateUpdate")
internal data class PartialStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null
) : StateUpdateEvent() {
    // Always written, even though it only ever holds its default value
    @EncodeDefault
    override val eventType = "partialStateUpdate"
}
