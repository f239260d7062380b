/*
 * Wraps a displayed callback as a suspend function that reports a successful show into the
 * rewarded ad's show event stream.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a successful show event for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnAdDisplayedClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Because emit is a suspend call, invoke may not return until the flow takes the Success
        // event.
        rewardedAd.showFlow.emit(
            ShowEvent.Success(
                garsavanAd = maxAd.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor)
            )
        )
    }
}
