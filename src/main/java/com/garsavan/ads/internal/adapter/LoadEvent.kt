package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError

/**
 * Events representing loading states of an ad.
 */
internal sealed class LoadEvent {
    /**
     * Success and NoFill are the only outcomes, so a when over LoadEvent is exhaustive.
     */
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}
