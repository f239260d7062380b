/*
 * Serializable event reporting how many events were evicted, as per-key counts plus a total,
 * encoded under the type name eventEviction.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("eventEviction")
data class EventEvictionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
    val evictedEventCounts: Map<String, Int>,
    val totalEvictedCount: Int,
) : BaseEvent() {
    /**
     * EncodeDefault writes eventType into the output even when the encoder is set to skip default
     * values.
     */
    @EncodeDefault
    override val eventType: String = "eventEviction"
}
