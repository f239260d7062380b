package com.garsavan.ads.internal

/**
 * Immutable snapshot of consent state, captured per-event.
 *
 * Produced by [ConsentSnapshotProvider.snapshot] at each ad-lifecycle
 * event's emission site.
 *
 * @property hasUserConsent User's consent state. Defaults to `false`.
 * @property doNotSell "Do Not Sell" signal. Defaults to `false`.
 */
data class ConsentSnapshot(
    val hasUserConsent: Boolean = false,
    val doNotSell: Boolean = false,
)
