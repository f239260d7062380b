/*
 * Models a failed SDK initialization as a serializable BaseEvent that carries the failure message,
 * with both its serial name and its eventType fixed to "sdkInitializeFailed".
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * environmentAttributes is the only property with a default, so callers may leave it out and it
 * stays null.
 */
@Serializable
@SerialName("sdkInitializeFailed")
data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val message: String,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    // Always written, even though it only ever holds its default value
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
