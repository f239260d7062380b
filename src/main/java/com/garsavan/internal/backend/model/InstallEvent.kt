/*
 * Holds the data of an install event for kotlinx JSON serialization: the shared CoreEvent fields
 * plus the installed app version, with customPayload and environmentAttributes left null when not
 * given.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When encoded polymorphically as a CoreEvent, the serial name "install" serves as the type
 * discriminator value.
 */
@Serializable
@SerialName("install")
internal data class InstallEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val appVersion: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    // Always written, even when it still holds its default value
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "install"
}
