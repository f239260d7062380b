/*
 * Sealed root for core events, each adding an optional map of extra JSON values.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
sealed class CoreEvent : BaseEvent() {
    /**
     * Values stay as JsonElement, so JSON of any shape passes through undecoded.
     */
    abstract val customPayload: Map<String, JsonElement>?
}
