/*
 * Serializable enumeration of the three time units: second, minute and hour.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
enum class TimeUnit {
    SECOND, MINUTE, HOUR
}
