/*
 * Serializable event carrying a user's full attribute map and optional environment attributes,
 * filling in the StateUpdateEvent members and fixing eventType to "fullStateUpdate" so that it is
 * always encoded.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Suppress("LongParameterList")
@Serializable
@SerialName("fullStateUpdate")
internal data class FullStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : StateUpdateEvent() {
    // Always written, even though it matches the default
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "fullStateUpdate"
}
