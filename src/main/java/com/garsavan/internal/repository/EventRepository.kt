package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.BaseEventParams
import com.garsavan.internal.backend.model.CoreEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.InitSettingsPayload
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeCompletedEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.StateUpdateEvent
import com.garsavan.internal.backend.model.copyWith
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.validatePayload
import com.garsavan.internal.backend.model.withEnvironmentAttributes
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger

/**
 * Handles all event-related operations.
 * Responsible for:
 * - Providing event business logic
 * - Coordinating with EventsApiClient
 */
public class EventRepository internal constructor(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val version: String,
    private val attributesProvider: AttributesProvider,
    private val uniqueIdGenerator: UniqueIdGenerator = UniqueIdGenerator(),
) {
    /**
     * Handles the sdk_initialize_attempt analytics event.
     * Business logic: sdk_initialize_attempt event creation with common parameters.
     */
    public suspend fun logSdkInitializeAttemptEvent(): Result<Boolean> {
        // Id and time are fresh on every call, so two attempts never share an event id.
        val baseParams = createBaseEventParams()
        val event =
            SdkInitializeAttemptEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
            )
        // Goes through queueEvent so it gets the same environment enrichment and activity-time
        // update as other events.
        return queueEvent(event)
    }

    /**
     * Handles the sdk_initialize_failed analytics event.
     * Business logic: sdk_initialize_failed event creation with common parameters.
     */
    public suspend fun logSdkInitializeFailedEvent(message: String): Result<Boolean> {
        // Each failure gets its own id and timestamp from createBaseEventParams.
        val baseParams = createBaseEventParams()
        val event =
            SdkInitializeFailedEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
                message,
            )
        // This event type carries no checked payload, so validation passes it through.
        return queueEvent(event)
    }

    /**
     * Handles the sdk_initialize_completed analytics event.
     * Business logic: sdk_initialize_completed event creation with common parameters.
     */
    public suspend fun logSdkInitializeCompletedEvent(
        isHoldout: Boolean,
        initOutcome: InitOutcome,
        didTimeout: Boolean,
        settings: InitSettingsPayload?,
        storedDataTimestamp: Long?,
        initializationLatencyMs: Long,
        garsavanInitializationLatencyMs: Long,
    ): Result<Boolean> {
        // The two latency values are passed through untouched; no unit or range check happens
        // here.
        val baseParams = createBaseEventParams()
        val event =
            SdkInitializeCompletedEvent(
                eventId = baseParams.eventId,
                appId = baseParams.appId,
                eventTime = baseParams.eventTime,
                userId = baseParams.userId,
                isHoldout,
                initOutcome,
                didTimeout,
                settings,
                storedDataTimestamp,
                initializationLatencyMs,
                garsavanInitializationLatencyMs,
            )
        // Queued like the other lifecycle events, so the result reflects only the queue step.
        return queueEvent(event)
    }

    /**
     * Queues any BaseEvent for processing.
     * Enriches the event with environment attributes, validates the payload, then
     * auto-corrects non-string top-level values before delegating to [EventsApiClient].
     * An event with a non-conforming payload is dropped (error logged, nothing queued).
     */
    public suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        // Attributes are read per event, so each event carries the state current at queue time.
        val environmentAttributes = getEnvironmentAttributes()
        val enriched = event.withEnvironmentAttributes(environmentAttributes)
        // Validation runs on the enriched event, before correction rewrites any values.
        val violation = validateEvent(enriched)
        // Rejected events stop here: no correction, no activity-time update and nothing sent to
        // the client.
        if (violation != null) {
            GarsavanLogger.error(TAG, "Event dropped: $violation")
            return Result.failure(IllegalArgumentException(violation))
        }
        // Correction runs only after validation passes, so it never hides a contract violation.
        val final = correctEvent(enriched)
        // Activity time is touched only for events that passed validation.
        updateActivityTime()
        // The final result comes from the client, so a queue failure surfaces to the caller.
        return eventsApiClient.queueEvent(final)
    }

    /**
     * Validates the outbound payload of [event] before it is serialized. Returns an
     * error message when it violates the contract, or null when it is valid / has no payload to
     * check. Only payload-bearing events are checked: the caller [CoreEvent.customPayload] and
     * [StateUpdateEvent.userStateAttributes].
     */
    private fun validateEvent(event: BaseEvent): String? =
        when (event) {
            is CoreEvent -> event.customPayload?.let { validatePayload(it, "customPayload") }
            is StateUpdateEvent -> validatePayload(event.userStateAttributes, "userStateAttributes")
            else -> null
        }

    /**
     * Corrects non-string top-level payload values on [event] so values are always strings on the
     * wire. Only payload-bearing events are rewritten; all other events pass through
     * untouched.
     */
    private fun correctEvent(event: BaseEvent): BaseEvent =
        when (event) {
            is CoreEvent ->
                event.copyWith(
                    customPayload = event.customPayload?.let { correctPayloadStrings(it, event.eventType) },
                )
            is StateUpdateEvent ->
                event.copyWith(
                    userStateAttributes = correctPayloadStrings(event.userStateAttributes, event.eventType),
                )
            else -> event
        }

    /**
     * Creates base parameters common to all events.
     * Business logic: Common event ID and timestamp generation.
     */
    internal fun createBaseEventParams(): BaseEventParams =
        BaseEventParams(
            eventId = uniqueIdGenerator(),
            eventTime = timeProvider.currentTimeMillis(),
            appId = appId,
            userId = userId,
        )

    /** Returns the current environment attributes. */
    internal suspend fun getEnvironmentAttributes(): EnvironmentAttributes =
        attributesProvider.get()

    /** Forwards a session refresh to [AttributesProvider.refreshSession]. */
    internal suspend fun refreshSession() {
        // Delegates without adding its own state; session handling lives in the provider.
        attributesProvider.refreshSession()
    }

    /** Updates the activity time in the attributes layer. */
    internal suspend fun updateActivityTime() {
        // Called from queueEvent for every accepted event, so an explicit call is needed only for
        // activity that is not an event.
        attributesProvider.updateActivityTime()
    }

    /**
     * TAG is used to label log lines, including the line written when an event is dropped.
     */
    public companion object {
        /**
         * Log tag used when an event is dropped.
         */
        private const val TAG = "GarsavanAnalytics"
    }
}
