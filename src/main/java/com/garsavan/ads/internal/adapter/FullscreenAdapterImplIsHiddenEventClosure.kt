package com.garsavan.ads.internal.adapter

/**
 * Matches the event that marks the ad as hidden.
 */
internal class FullscreenAdapterImplIsHiddenEventClosure : suspend (ShowEvent) -> Boolean {
    /**
     * Used to detect when the presented ad is dismissed.
     */
    override suspend fun invoke(event: ShowEvent): Boolean {
        // Only Hidden matches; every other ShowEvent, Failed included, returns false.
        return event is ShowEvent.Hidden
    }
}
