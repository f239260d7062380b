/*
 * Wraps one entry so that it serializes as {"data": {...}}.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.Serializable

@Serializable
internal data class DebugLogEnvelope(
  val data: DebugLogData
)
