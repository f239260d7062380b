/*
 * Sealed serializable base that fixes the identity, time, app and user fields every event type
 * must declare.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Being sealed lets withEnvironmentAttributes cover every subclass in one exhaustive when.
 */
@Serializable
sealed class BaseEvent {
    abstract val environmentAttributes: EnvironmentAttributes?
    abstract val eventId: String
    abstract val eventType: String
    abstract val eventTime: Long
    abstract val appId: String
    abstract val userId: String?
}
