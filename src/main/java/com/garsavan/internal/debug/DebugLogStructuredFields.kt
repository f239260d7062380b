package com.garsavan.internal.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The fixed keys of a remote debug log's payload; the field names are the wire names.
 */
@Suppress("ConstructorParameterNaming")
@Serializable
internal data class DebugLogStructuredFields(
    val type: String,
    val userId: String,
    val application_id: String,
    val libVersion: String,
    val tm: Long,
    val is_holdout: JsonElement,
    val code: String,
    val message: String,
    val throwableClass: String? = null,
    val throwableMessage: String? = null,
    val stackTrace: String? = null,
)
