package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.internal.adapter.ShowEvent
import com.unity3d.mediation.LevelPlayAdInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body for a successful display; turns the ad info into one Success event on the ad's
 * show flow.
 */
internal class LevelPlayRewardedAdCreateListenerOnAdDisplayedClosure(
    private val ad: LevelPlayRewardedAd,
    private val info: LevelPlayAdInfo,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The ad's ids, format and bid floor are read when this runs, not when the closure was built,
     * so later changes to them show up.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // emit suspends until collectors accept the event, so the display callback's work finishes
        // only after delivery.
        ad.showFlow.emit(
            ShowEvent.Success(
                info.toGarsavanAdInternal(ad._requestId, ad._adLoadId, ad.adFormat, ad.overrideBidFloor)
            ),
        )
    }
}
