/*
 * Checks and repairs flat JSON event payloads. validatePayload allows at most MAX_PROPERTIES keys
 * and returns a message for the first value that is not a primitive or a single-type primitive
 * array. correctPayloadStrings then cuts over-long strings through the logging truncate overload.
 */
package com.garsavan.internal.backend.model

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// region Validation
const val MAX_PROPERTIES = 100
const val MAX_STRING_LENGTH = 200
const val TRUNCATION_SUFFIX = "...[truncated]"

/**
 * Parses the content, so a quoted string like "5" also passes; callers test isString first.
 */
fun JsonPrimitive.isNumber(): Boolean = longOrNull != null || doubleOrNull != null

fun JsonElement.isBoolean(): Boolean = this is JsonPrimitive && booleanOrNull != null

fun JsonElement.isNull(): Boolean = this === JsonNull

/**
 * Stops at the first failing key in map iteration order and returns its message; null means the
 * payload passed.
 */
fun validatePayload(payload: Map<String, JsonElement>, payloadName: String): String? {
    if (payload.size > MAX_PROPERTIES) {
        return "$payloadName has more than $MAX_PROPERTIES properties"
    }

    payload.forEach { (key, value) ->
        when (value) {
            is JsonPrimitive -> {
                when {
                    value.isString -> Unit // allowed
                    value.isNumber() -> Unit
                    value.isBoolean() -> Unit
                    // JsonNull is itself a JsonPrimitive, so it reaches this branch and is
                    // accepted.
                    value.isNull() -> Unit
                    else -> return "$payloadName['$key'] has illegal primitive type"
                }
            }

            is JsonArray -> {
                if (value.isEmpty()) return@forEach // empty arrays are OK
                if (value.size > MAX_PROPERTIES) {
                    return "$payloadName['$key'] has more than $MAX_PROPERTIES elements"
                }

                // The first element fixes the array's type. For example, [1, "2"] fails as an
                // array of numbers because "2" is a string, and an array starting with null hits
                // the illegal-type branch.
                val first = value.first()
                when {
                    first is JsonPrimitive && first.isString -> {
                        if (!value.all { it is JsonPrimitive && it.isString }) {
                            return "$payloadName['$key'] must be an array of strings"
                        }
                    }

                    first is JsonPrimitive && first.isNumber() -> {
                        // Excluding strings rejects quoted numerals, which isNumber alone would
                        // accept.
                        if (!value.all { it is JsonPrimitive && !it.isString && it.isNumber() }) {
                            return "$payloadName['$key'] must be an array of numbers"
                        }
                    }

                    first is JsonPrimitive && first.isBoolean() -> {
                        if (!value.all { it is JsonPrimitive && !it.isString && it.isBoolean() }) {
                            return "$payloadName['$key'] must be an array of booleans"
                        }
                    }

                    else -> return "$payloadName['$key'] has illegal array type"
                }
            }

            else -> return "$payloadName['$key'] contains nested objects which are not allowed"
        }
    }

    return null
}

// endregion

// region Correction
private const val TAG = "GarsavanAnalytics"

/**
 * The suffix goes past the limit, so a 250-character string becomes 200 characters plus the
 * 14-character suffix, 214 in total.
 */
fun String.truncate(maxLength: Int = MAX_STRING_LENGTH): String {
    if (length <= maxLength) return this
    return take(maxLength) + TRUNCATION_SUFFIX
}

/**
 * Same cut as the plain overload, but also logs a warning naming the event and key.
 */
fun String.truncate(
    eventName: String,
    key: String,
    maxLength: Int = MAX_STRING_LENGTH,
): String {
    var result = this
    if (result.length > maxLength) {
        GarsavanLogger.warn(TAG, "String too long in $eventName.$key, truncated")
        result = result.take(maxLength) + TRUNCATION_SUFFIX
    }
    return result
}

/**
 * Numbers, booleans and null pass through unchanged; only string content is cut.
 */
fun JsonPrimitive.truncateIfNeeded(
    eventName: String,
    key: String,
): JsonPrimitive = if (this.isString) {
    JsonPrimitive(this.content.truncate(eventName, key))
} else {
    this
}

/**
 * Builds a new map with the same keys; nested objects and non-string array elements are left as
 * they are.
 */
fun correctPayloadStrings(
    payload: Map<String, JsonElement>,
    eventName: String,
): Map<String, JsonElement> = payload.mapValues { (key, value) ->
    when (value) {
        is JsonPrimitive -> value.truncateIfNeeded(eventName, key)
        is JsonArray -> JsonArray(
            value.mapIndexed { index, element ->
                if (element is JsonPrimitive && element.isString) {
                    // The index goes into the logged key, such as tags[3], to show which element
                    // was cut.
                    element.truncateIfNeeded(eventName, "$key[$index]")
                } else {
                    element
                }
            },
        )

        else -> value
    }
}
// endregion
