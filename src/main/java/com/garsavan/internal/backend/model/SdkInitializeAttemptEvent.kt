package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an event that occurs when an SDK initialization attempt is made.
 * Contains information about the app, user, and event details.
 */
@SerialName("sdkInitializeAttempt")
@Serializable
data class SdkInitializeAttemptEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    // Always written, even when it equals the default
    @EncodeDefault
    override val eventType: String = "sdkInitializeAttempt"
}
