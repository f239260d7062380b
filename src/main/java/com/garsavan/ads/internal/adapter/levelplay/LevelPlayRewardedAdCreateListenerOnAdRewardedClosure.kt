/*
 * Coroutine body for a granted reward, turning the ad info into one Reward event on the ad's show
 * flow.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdInfo
import kotlinx.coroutines.CoroutineScope

internal class LevelPlayRewardedAdCreateListenerOnAdRewardedClosure(
    private val ad: LevelPlayRewardedAd,
    private val info: LevelPlayAdInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ids and bid floor are read when this coroutine runs, not when the reward callback fired.
        ad.showFlow.emit(
            ShowEvent.Reward(
                info.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor)
            ),
        )
    }
}
