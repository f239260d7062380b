/*
 * Sends rate-limited remote debug log events. The four severity methods all call dispatch, which
 * takes a token from the bucket or drops the call, then launches a coroutine on the injected
 * scope. That coroutine merges environment attributes, caller context and structured fields into
 * one payload. It wraps the payload in a one-element JSON array and hands it to the client under a
 * mutex. Failures while building or sending are swallowed, except cancellation, which is rethrown.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.correctPayloadStrings
import com.garsavan.internal.backend.model.toJsonMap
import com.garsavan.internal.backend.model.truncate
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Default [RemoteDebugLog] implementation. Consumes a [TokenBucket] to shed
 * bursts, fires on the injected [scope], builds a `[{...}]` body via
 * kotlinx.serialization, and forwards to a [DebugLogClient]. Every failure
 * path except cancellation is swallowed so that the observer never throws.
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: DebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val userId: String,
    private val sdkVersion: String,
    private val isHoldoutProvider: () -> Boolean?,
    private val bucket: TokenBucket = TokenBucket(capacity = 10, refillPerSecond = 1.0),
    private val timeProvider: () -> Long = { System.currentTimeMillis() },
) : RemoteDebugLog {

    private val json = Json {
        // Omit null fields from the encoded output.
        explicitNulls = false
    }

    // Serializes sends so concurrent calls go out one at a time.
    private val sendMutex = Mutex()

    override fun info(
        code: String,
        message: String,
        context: Map<String, Any?>,
    ) = dispatch(RemoteDebugLog.Severity.INFO, code, message, null, context)

    override fun debug(
        code: String,
        message: String,
        context: Map<String, Any?>,
    ) = dispatch(RemoteDebugLog.Severity.DEBUG, code, message, null, context)

    override fun warn(
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ) = dispatch(RemoteDebugLog.Severity.WARN, code, message, error, context)

    override fun error(
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ) = dispatch(RemoteDebugLog.Severity.ERROR, code, message, error, context)

    private fun dispatch(
        severity: RemoteDebugLog.Severity,
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ) {
        // Throttling runs on the caller's thread before any launch, so a dropped call costs no
        // coroutine and is only logged locally with its code.
        if (!bucket.tryAcquire()) {
            GarsavanLogger.debug(TAG, "remoteDebugLog throttled: code=$code")
            return
        }
        scope.launch {
            // runCatching also catches CancellationException, so the onFailure check rethrows it
            // to keep cancellation of the scope working.
            runCatching {
                val body = buildBody(severity, code, message, error, context)
                // Only one send runs at a time.
                sendMutex.withLock { client.send(body) }
            }.onFailure { t ->
                // Swallow every failure except cancellation.
                if (t is CancellationException) throw t
            }
        }
    }

    private suspend fun buildBody(
        severity: RemoteDebugLog.Severity,
        code: String,
        message: String,
        error: Throwable?,
        context: Map<String, Any?>,
    ): String {
        // If reading or converting the environment attributes throws, the event is still sent,
        // just without those attributes.
        val envMap: Map<String, JsonElement> = runCatching {
            val attrs: EnvironmentAttributes = eventRepository.getEnvironmentAttributes()
            correctPayloadStrings(attrs.toJsonMap(false), EVENT_TYPE)
        }.getOrDefault(emptyMap())

        // Every string is cut with truncate() at its default limit, except the stack trace, which
        // gets the larger MAX_STACK_LENGTH. The error fields are null when no Throwable was
        // passed.
        val structured = DebugLogStructuredFields(
            type = EVENT_TYPE,
            userId = userId.truncate(),
            application_id = appId.truncate(),
            libVersion = sdkVersion.truncate(),
            tm = timeProvider(),
            is_holdout = isHoldoutAsJson(),
            code = code.truncate(),
            message = message.truncate(),
            throwableClass = error?.javaClass?.name?.truncate(),
            throwableMessage = error?.message?.truncate(),
            stackTrace = error?.stackTraceToString()?.truncate(MAX_STACK_LENGTH),
        )

        val structuredJson = json.encodeToJsonElement(structured).jsonObject

        val ctxJson = buildJsonObject {
            var count = 0
            // return@forEach only skips the current entry, so iteration continues but nothing past
            // the limit is added. With 25 entries, only the first 20 in the map's iteration order
            // are kept. Null values become empty strings, and every value is stringified.
            context.forEach { (k, v) ->
                if (count >= MAX_CONTEXT_KEYS) return@forEach
                put(k, JsonPrimitive((v?.toString() ?: "").truncate()))
                count++
            }
        }

        // Merge env attributes, then ctx, then structured fields; later keys win.
        val merged = buildJsonObject {
            // Entries are inserted in order into one object, so a structured field overrides an
            // environment attribute with the same key. An environment key named ctx would be
            // replaced by the context object.
            envMap.forEach { (k, v) -> put(k, v) }
            put("ctx", ctxJson)
            structuredJson.forEach { (k, v) -> put(k, v) }
        }

        // severity.name yields the enum constant's name, for example WARN for warn calls.
        val event = DebugLogEnvelope(
            data = DebugLogData(
                service = SERVICE,
                severity = severity.name,
                payload = merged,
            ),
        )
        // Wrap the envelope in a JSON array.
        return "[" + json.encodeToString(DebugLogEnvelope.serializer(), event) + "]"
    }

    private fun isHoldoutAsJson(): JsonElement {
        // A provider that throws and one that returns null both end up as JsonNull, so the key is
        // present either way.
        val value: Boolean? = runCatching { isHoldoutProvider() }.getOrNull()
        return when (value) {
            null -> JsonNull
            else -> JsonPrimitive(value)
        }
    }

    // MAX_CONTEXT_KEYS caps how many context entries are copied. MAX_STACK_LENGTH is the
    // truncation length for stack traces only.
    private companion object {
        const val TAG = "RemoteDebugLog"
        const val EVENT_TYPE = "sdkDebugLog"
        const val SERVICE = "sdk-debug"
        const val MAX_CONTEXT_KEYS = 20
        const val MAX_STACK_LENGTH = 4_000
    }
}
