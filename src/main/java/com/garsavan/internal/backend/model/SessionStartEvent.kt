/*
 * Defines the serializable record of a user session starting. It carries identifiers, a timestamp
 * and optional payload and environment data, and fixes its event type string.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When this class is serialized polymorphically, this name is the type tag, and it matches
 * eventType.
 */
@Serializable
@SerialName("sessionStart")
internal data class SessionStartEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent() {
    // Always written, even though it only ever holds its default value
    @EncodeDefault
    override val eventType: String = "sessionStart"
}
