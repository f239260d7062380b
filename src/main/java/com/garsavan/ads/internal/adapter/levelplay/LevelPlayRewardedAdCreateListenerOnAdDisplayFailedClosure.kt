package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a coroutine body for a display failure, pairing the ad info with the error so one
 * Failed event carries both.
 */
internal class LevelPlayRewardedAdCreateListenerOnAdDisplayFailedClosure(
    private val ad: LevelPlayRewardedAd,
    private val info: LevelPlayAdInfo,
    private val error: LevelPlayAdError,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Positional arguments: the first builds the Failed event's ad, the second its error, mapped
     * against this ad's unit id. Both are read from the ad when this runs.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The event is tagged with the ad's own request and load ids, so collectors can match it
        // to the load that produced it.
        ad.showFlow.emit(
            ShowEvent.Failed(
                info.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor),
                error.toGarsavanAdError(ad.adUnitId),
            ),
        )
    }
}
