/*
 * Wraps a click callback as a suspend function that pushes the click into the rewarded ad's show
 * event stream from inside a coroutine.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a click event for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnAdClickedClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val maxAd: MaxAd
) : suspend (CoroutineScope) -> Unit {

    /**
     * The request id, load id and bid floor are read from rewardedAd when this runs, not when the
     * closure is built.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        rewardedAd.showFlow.emit(
            ShowEvent.Clicked(
                garsavanAd = maxAd.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor)
            )
        )
    }
}
