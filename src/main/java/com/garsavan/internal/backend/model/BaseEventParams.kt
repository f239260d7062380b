package com.garsavan.internal.backend.model

/**
 * Parameters for creating a base event.
 *
 * @param eventId Event identifier
 * @param eventTime Event timestamp
 * @param appId Application ID
 * @param userId User identifier
 */
data class BaseEventParams(
    val eventId: String,
    val eventTime: Long,
    val appId: String,
    val userId: String
)
