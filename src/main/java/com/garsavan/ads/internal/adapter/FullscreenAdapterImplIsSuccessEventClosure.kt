package com.garsavan.ads.internal.adapter

/**
 * Matches the event that marks a successful show.
 */
internal class FullscreenAdapterImplIsSuccessEventClosure : suspend (ShowEvent) -> Boolean {
    /**
     * Used to detect when the ad has actually been presented.
     */
    override suspend fun invoke(event: ShowEvent): Boolean {
        // Only Success matches; Failed and every other event return false, so a failure never
        // counts as shown here.
        return event is ShowEvent.Success
    }
}
