package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Represents a batch of analytics events to be sent to the backend.
 *
 * Custom serialization flattens environmentAttributes into each event.
 */
@Serializable(with = EventsRequestSerializer::class)
internal data class EventsRequest(val events: List<BaseEvent>) {
    /**
     * Multi-line debug form that lists each event's own toString, separated by commas; it does not
     * pass through the custom serializer.
     */
    override fun toString(): String =
        """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n")}
        |  ]
        """.trimMargin()
}
