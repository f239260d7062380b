/*
 * Wraps a hidden callback as a suspend function that reports the ad's hide into the rewarded ad's
 * show event stream.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a hidden event for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnAdHiddenClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // This uses the same three rewardedAd values as the sibling callbacks, so every event type
        // for this ad carries matching identifiers.
        rewardedAd.showFlow.emit(
            ShowEvent.Hidden(
                garsavanAd = maxAd.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor)
            )
        )
    }
}
