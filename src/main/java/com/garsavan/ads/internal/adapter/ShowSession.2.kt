package com.garsavan.ads.internal.adapter

/**
 * Fields are passed by position, so their order must match the ServedAdSnapshot constructor.
 */
public fun FullscreenAd.toServedAdSnapshot(): ServedAdSnapshot = ServedAdSnapshot(
    overrideBidFloor,
    isFallback,
    bidFloor,
    consentSnapshot,
)
