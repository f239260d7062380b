/*
 * Wraps a user-rewarded callback as a suspend function that reports the reward into the rewarded
 * ad's show event stream.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a reward event for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnUserRewardedClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val ad: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The reward is linked to the ad only through the converted object, and no reward amount
        // or type is passed.
        rewardedAd.showFlow.emit(
            ShowEvent.Reward(
                garsavanAd = ad.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor)
            )
        )
    }
}
