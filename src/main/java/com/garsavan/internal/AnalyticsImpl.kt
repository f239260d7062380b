/*
 * Bridges the public analytics interface to the event repository. Each log call takes its
 * arguments, including a JSON string, and starts a coroutine in the given scope, so the caller
 * returns before any parsing or storing happens. Inside that coroutine, parseJsonMap turns the
 * string into a map of JSON elements, and the matching repository extension function receives it.
 * Optional custom payloads that fail to parse are passed on as null, while state-update attributes
 * that fail to parse cause the event to be dropped.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The order in which events reach the repository is set by the scope's dispatcher, not by the
 * order of calls, because each call launches its own coroutine.
 */
internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository
) : GarsavanAnalytics {

    companion object {
        private const val TAG = "GarsavanAnalyticsImpl"
    }

    // Returns null for blank input, malformed JSON or a non-object root.
    private fun parseJsonMap(json: String?): Map<String, JsonElement>? {
        if (json.isNullOrBlank()) return null
        // runCatching also catches the error that jsonObject throws when the root is not an
        // object, so "[1,2]" yields null just as "{bad" does.
        return runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull()
    }

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    ) {
        scope.launch {
            // An unparsable payload does not stop the event: it is still logged, with a null
            // payload.
            val customPayload = parseJsonMap(customPayloadJson)
            eventRepository.logPurchaseEvent(
                productId,
                currencyCode,
                totalAmount,
                status,
                errorCode,
                referenceId,
                customPayload,
            )
        }
    }

    override fun logSessionStartEvent(customPayloadJson: String?) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)
            eventRepository.logSessionStartEvent(customPayload)
        }
    }

    override fun logInstallEvent(customPayloadJson: String?) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)
            eventRepository.logInstallEvent(customPayload)
        }
    }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    ) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)
            eventRepository.logImpressionEvent(value, type, mediator, source, placement, customPayload)
        }
    }

    override fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        scope.launch {
            val customPayload = parseJsonMap(customPayloadJson)
            eventRepository.logCustomEvent(eventType, customPayload)
        }
    }

    override fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            val attributes = parseJsonMap(userStateAttributesJson)
            // State attributes are required, so a null result means the event is dropped, and the
            // warning records the raw string.
            if (attributes == null) {
                GarsavanLogger.warn(TAG, "logFullStateUpdateEvent: failed to parse userStateAttributesJson='$userStateAttributesJson', event dropped")
                return@launch
            }
            eventRepository.logFullStateUpdateEvent(attributes)
        }
    }

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        scope.launch {
            val attributes = parseJsonMap(userStateAttributesJson)
            // Same rule as the full update; "{}" parses to an empty map, which is not null, so it
            // is forwarded rather than dropped.
            if (attributes == null) {
                GarsavanLogger.warn(TAG, "logPartialStateUpdateEvent: failed to parse userStateAttributesJson='$userStateAttributesJson', event dropped")
                return@launch
            }
            eventRepository.logPartialStateUpdateEvent(attributes)
        }
    }
}
