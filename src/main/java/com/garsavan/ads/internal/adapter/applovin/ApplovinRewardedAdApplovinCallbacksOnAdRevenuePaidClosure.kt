/*
 * Wraps a revenue-paid callback as a suspend function that reports the ad's revenue into the
 * rewarded ad's show event stream.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a revenue event for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnAdRevenuePaidClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike Failed, Revenue gets no extra argument here, so listeners receive only the
        // converted ad.
        rewardedAd.showFlow.emit(
            ShowEvent.Revenue(
                garsavanAd = maxAd.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor)
            )
        )
    }
}
