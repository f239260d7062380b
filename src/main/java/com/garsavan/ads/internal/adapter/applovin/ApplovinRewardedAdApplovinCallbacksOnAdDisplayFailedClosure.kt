/*
 * Wraps a display-failure callback as a suspend function that reports the failed show, with its
 * error, into the rewarded ad's show event stream.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.CoroutineScope

// Emits a show failure event with the mapped error for the rewarded ad.
internal class ApplovinRewardedAdApplovinCallbacksOnAdDisplayFailedClosure(
    private val rewardedAd: ApplovinRewardedAd,
    private val ad: MaxAd,
    private val error: MaxError
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The error is mapped using rewardedAd's ad unit id. The ad itself carries the request id,
        // load id and bid floor, which are read when the event is emitted.
        rewardedAd.showFlow.emit(
            ShowEvent.Failed(
                garsavanAd = ad.toGarsavanAdInternal(rewardedAd.requestId, rewardedAd.adLoadId, rewardedAd.overrideBidFloor),
                error = error.toGarsavanAdError(rewardedAd.adUnitId)
            )
        )
    }
}
