/*
 * Serializable sealed base for events that carry a map of user-state attributes as JSON values.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal sealed class StateUpdateEvent : BaseEvent() {
    abstract val userStateAttributes: Map<String, JsonElement>
}
