package com.garsavan.unity_bridge

import com.garsavan.ads.GarsavanAd

/** Implemented on the Unity side: receives each creative id that MAX's ad review generates, with its ad. */
fun interface UnityAdReviewListener {
    /**
     * A single abstract method, so the Unity side can pass a lambda; each creative id arrives with
     * the ad it belongs to.
     */
    fun onCreativeIdGenerated(creativeId: String, ad: GarsavanAd)
}
