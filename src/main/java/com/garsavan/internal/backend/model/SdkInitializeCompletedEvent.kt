package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Consolidated event for SDK initialization completion.
 *
 * Captures the relevant initialization information in a single event:
 * - Whether the user was in holdout
 * - The outcome (how initialization completed)
 * - Whether it timed out
 * - Settings payload
 * - Latency measurements
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeCompleted")
data class SdkInitializeCompletedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,

    /** Whether the user is in holdout group for this app */
    val isHoldout: Boolean,

    /** How initialization completed */
    val initOutcome: InitOutcome,

    /** Whether initialization timed out */
    val didTimeout: Boolean,

    /** Settings payload, if any */
    val settings: InitSettingsPayload?,

    /** Timestamp of stored data used for initialization, if any */
    val storedDataTimestamp: Long?,

    /** Total initialization latency in milliseconds */
    val initializationLatencyMs: Long,

    /** Garsavan-specific initialization latency in milliseconds */
    val garsavanInitializationLatencyMs: Long,

    override val environmentAttributes: EnvironmentAttributes? = null
) : BaseEvent() {
    // Always written, even though it has a default value
    @EncodeDefault
    override val eventType: String = "sdkInitializeCompleted"
}
