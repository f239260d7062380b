package com.garsavan.ads.internal.adapter

import com.garsavan.ads.internal.ConsentSnapshot

/**
 * Snapshot of the ad information captured at the moment the ad is served.
 */
internal data class ServedAdSnapshot(
    val overrideBidFloor: Double?,
    val isFallback: Boolean,
    val bidFloor: Double,
    val consent: ConsentSnapshot,
)
