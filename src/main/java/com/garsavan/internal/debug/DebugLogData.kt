/*
 * Describes one debug-log entry, with its service name, severity label and free-form JSON payload.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DebugLogData(
  val service: String,
  val severity: String,
  val payload: JsonObject
)
