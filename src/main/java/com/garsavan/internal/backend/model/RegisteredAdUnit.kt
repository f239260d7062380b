/*
 * Serializable record pairing a mediator name with an ad unit id.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * isFallback becomes false when omitted from decoded input.
 */
@Serializable
data class RegisteredAdUnit(
    val mediator: String,
    val adUnitId: String,
    val isFallback: Boolean = false,
)
