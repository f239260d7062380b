/*
 * Defines the closed set of display events, each carrying the ad it concerns, so a when expression
 * over ShowEvent must cover every case.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

/**
 * Events emitted during the lifecycle of a displayed full-screen ad.
 */
internal sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    /**
     * Failed is the only case that also carries an error describing the failure.
     */
    data class Failed(
        val garsavanAd: GarsavanAdInternal,
        val error: GarsavanAdError,
    ) : ShowEvent()

    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
