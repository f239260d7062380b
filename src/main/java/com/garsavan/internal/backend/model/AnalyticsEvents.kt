/*
 * Encodes environment attributes as a JSON map and rebuilds event variants with a replaced payload
 * or state map, dispatching on each concrete subtype because copy exists only there.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

// Null attributes are left out of the encoded map.
@OptIn(ExperimentalSerializationApi::class)
private val environmentAttributesJson = Json { explicitNulls = false }

internal fun EnvironmentAttributes.toJsonMap(includeGaid: Boolean = true): Map<String, JsonElement> {
    // Uses the explicitNulls = false instance, so null attributes, including a null gaid, are
    // omitted rather than written as JSON null.
    val json = environmentAttributesJson.encodeToJsonElement(EnvironmentAttributes.serializer(), this).jsonObject
    // Subtracting the key returns a new map without gaid; when gaid was null it is already absent.
    return if (includeGaid) json else json - "gaid"
}

/**
 * The when has no else branch, so adding a CoreEvent subtype breaks compilation until a branch is
 * added here.
 */
internal fun CoreEvent.copyWith(customPayload: Map<String, JsonElement>?): CoreEvent = when (this) {
    is PurchaseEvent -> copy(customPayload = customPayload)
    is SessionStartEvent -> copy(customPayload = customPayload)
    is InstallEvent -> copy(customPayload = customPayload)
    is ImpressionEvent -> copy(customPayload = customPayload)
    is CustomEvent -> copy(customPayload = customPayload)
}

internal fun StateUpdateEvent.copyWith(userStateAttributes: Map<String, JsonElement>): StateUpdateEvent = when (this) {
    is FullStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
    is PartialStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
}
