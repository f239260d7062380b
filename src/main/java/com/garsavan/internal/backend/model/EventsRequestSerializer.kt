/*
 * Turns an EventsRequest into a JSON object with a single "events" array holding one flat object
 * per event. serialize encodes each event with its concrete serializer through the private json
 * instance. It then passes the result to mergeEnvironmentAttributes, which removes the nested
 * environmentAttributes key and copies the attribute fields to the event's top level. Whether gaid
 * is kept is decided per event type before the merge. Only encoding through a JsonEncoder is
 * supported, and decoding always throws.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer that flattens environmentAttributes into each event's JSON object
 * instead of nesting it as a separate field.
 *
 * For ad and SDK lifecycle events, the GAID is not included.
 */
internal object EventsRequestSerializer : KSerializer<EventsRequest> {
    /**
     * Key removed from every encoded event object, whether or not attributes are present.
     */
    private const val ENV_ATTRS_KEY = "environmentAttributes"

    /**
     * With explicitNulls off, null properties of events and attributes are left out of the output
     * rather than written as null.
     */
    private val json = Json { explicitNulls = false }

    /**
     * A "fake" descriptor, since we don't use it.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("EventsRequest") { }

    /**
     * Requests are only written, never read back, so any attempt to decode one fails.
     */
    override fun deserialize(decoder: Decoder): EventsRequest =
        throw UnsupportedOperationException("Deserialization is not supported")

    override fun serialize(
        encoder: Encoder,
        value: EventsRequest,
    ) {
        // The cast lets the finished tree be written with encodeJsonElement, and any non-Json
        // format fails here.
        val jsonEncoder =
            encoder as? JsonEncoder
                ?: throw IllegalStateException("This serializer can be used only with Json")

        // The when has no else branch, so a new BaseEvent subtype will not compile until a branch
        // is added here. Its gaid handling must be decided separately in excludeGaid below.
        val eventsArray =
            value.events.map { event ->
                // Events are encoded with the local json instance so that explicitNulls = false applies
                val eventJson: JsonElement =
                    when (event) {
                        is AdClickedEvent -> json.encodeToJsonElement(AdClickedEvent.serializer(), event)
                        is AdHiddenEvent -> json.encodeToJsonElement(AdHiddenEvent.serializer(), event)
                        is AdShowFailedEvent -> json.encodeToJsonElement(AdShowFailedEvent.serializer(), event)
                        is BidResponseEvent -> json.encodeToJsonElement(BidResponseEvent.serializer(), event)
                        is EstimatedAdRevenueEvent -> json.encodeToJsonElement(EstimatedAdRevenueEvent.serializer(), event)
                        is AdReviewCreativeIdGeneratedEvent ->
                            json.encodeToJsonElement(AdReviewCreativeIdGeneratedEvent.serializer(), event)
                        is SdkInitializeAttemptEvent ->
                            json.encodeToJsonElement(SdkInitializeAttemptEvent.serializer(), event)
                        is SdkInitializeFailedEvent ->
                            json.encodeToJsonElement(SdkInitializeFailedEvent.serializer(), event)
                        is SdkInitializeCompletedEvent ->
                            json.encodeToJsonElement(SdkInitializeCompletedEvent.serializer(), event)
                        is EventEvictionEvent ->
                            json.encodeToJsonElement(EventEvictionEvent.serializer(), event)
                        is PurchaseEvent -> json.encodeToJsonElement(PurchaseEvent.serializer(), event)
                        is SessionStartEvent ->
                            json.encodeToJsonElement(SessionStartEvent.serializer(), event)
                        is InstallEvent -> json.encodeToJsonElement(InstallEvent.serializer(), event)
                        is ImpressionEvent -> json.encodeToJsonElement(ImpressionEvent.serializer(), event)
                        is CustomEvent -> json.encodeToJsonElement(CustomEvent.serializer(), event)
                        is FullStateUpdateEvent -> json.encodeToJsonElement(FullStateUpdateEvent.serializer(), event)
                        is PartialStateUpdateEvent ->
                            json.encodeToJsonElement(PartialStateUpdateEvent.serializer(), event)
                    }
                // Types not listed here keep gaid, so a new event type includes it unless it is
                // added to this list. For example, an InstallEvent whose attributes hold gaid
                // keeps it, while a BidResponseEvent with the same attributes loses it.
                val excludeGaid =
                    event is AdClickedEvent ||
                        event is AdHiddenEvent ||
                        event is AdShowFailedEvent ||
                        event is BidResponseEvent ||
                        event is EstimatedAdRevenueEvent ||
                        event is AdReviewCreativeIdGeneratedEvent ||
                        event is SdkInitializeAttemptEvent ||
                        event is SdkInitializeFailedEvent ||
                        event is SdkInitializeCompletedEvent ||
                        event is EventEvictionEvent
                // Events with null environmentAttributes still go through the merge so that the
                // nested key is stripped.
                mergeEnvironmentAttributes(eventJson.jsonObject, event.environmentAttributes, includeGaid = !excludeGaid)
            }

        // The output shape is {"events":[...]}, and the empty descriptor is never consulted.
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                put("events", JsonArray(eventsArray))
            },
        )
    }

    /**
     * Merges environmentAttributes fields into the event JSON object.
     * The top-level keys of the attributes are copied directly.
     *
     * @param includeGaid when false, the `gaid` field is stripped from the attributes.
     *   Used for ad and SDK lifecycle events where GAID must not be sent.
     */
    private fun mergeEnvironmentAttributes(
        eventJson: JsonObject,
        attrs: EnvironmentAttributes?,
        includeGaid: Boolean = true,
    ): JsonObject {
        // With no attributes, nothing is added. The event object is rebuilt only when the nested
        // key is actually present, and otherwise returned as is.
        if (attrs == null) {
            return if (ENV_ATTRS_KEY in eventJson) {
                buildJsonObject {
                    for ((key, value) in eventJson) {
                        if (key != ENV_ATTRS_KEY) put(key, value)
                    }
                }
            } else {
                eventJson
            }
        }

        // A mutable copy is made so that gaid can be removed before merging.
        val attrsJson = json.encodeToJsonElement(EnvironmentAttributes.serializer(), attrs).jsonObject.toMutableMap()

        if (!includeGaid) {
            // Strip GAID for privacy-sensitive events
            attrsJson.remove("gaid")
        }

        // Event fields go in first, then attribute fields. Because put replaces an existing key,
        // an attribute with the same name as an event field overwrites it. For example,
        // {"a":1,"environmentAttributes":{…}} merged with attributes {"a":2,"b":3} gives
        // {"a":2,"b":3}.
        return buildJsonObject {
            for ((key, value) in eventJson) {
                if (key != ENV_ATTRS_KEY) {
                    put(key, value)
                }
            }
            for ((key, value) in attrsJson) {
                put(key, value)
            }
        }
    }
}
