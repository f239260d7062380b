package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.Flow

/**
 * Represents a single ad display session.
 *
 * @property servedAd The snapshot of the specific fullscreen ad delivered.
 * @property events A event flow containing the events emitted during the display lifecycle.
 */
internal data class ShowSession(
    val servedAd: ServedAdSnapshot?,
    val events: Flow<ShowEvent>
)

/**
 * Fields are passed by position, so their order must match the ServedAdSnapshot constructor.
 */
internal fun FullscreenAd.toServedAdSnapshot(): ServedAdSnapshot = ServedAdSnapshot(
    overrideBidFloor,
    isFallback,
    bidFloor,
    consentSnapshot,
)
