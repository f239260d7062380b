package com.garsavan.ads

import android.app.Activity
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer

interface GarsavanAds {

    /**
     * Loading is annotated for a worker thread and showing for the main thread, so callers must
     * switch threads between the two steps.
     */
    @WorkerThread
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)

    @WorkerThread
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)

    @WorkerThread
    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    @WorkerThread
    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    /**
     * Call only on the main thread with a live Activity; the ad is looked up by the same adUnitId
     * used to load it.
     */
    @MainThread
    fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    )

    @MainThread
    fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback
    )

    /**
     * The returned view must be created on the main thread because it is an Android view.
     */
    @MainThread
    fun createBannerAdView(adUnitId: String): GarsavanAdView

    @MainThread
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    /**
     * Ready checks carry no thread annotation, so they can be called from either thread before
     * showing.
     */
    fun isRewardedReady(adUnitId: String): Boolean

    fun isInterstitialReady(adUnitId: String): Boolean

    /**
     * Access to the Applovin MAX SDK methods to use additional features and configuration options by calling the MaxAppLovinSdk class directly
     */
    val max: GarsavanApplovinFunctions


    /**
     * Local extra parameters accept any object, while plain extra parameters accept only strings.
     */
    @MainThread
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    @MainThread
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)

    @MainThread
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    @MainThread
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)


    companion object {
        // This is read from the dependency container on every access, so it always reflects the
        // current shared instance.
        val privacySettings: GarsavanPrivacySettings
            get() = DependencyContainer.privacySettings

        /**
         * Configure Garsavan SDK to deliver paid ad revenue callbacks on the UI thread using this property. The default delivery mechanism is set to deliver paid revenue callbacks on the UI thread.
         * Alternatively, you can set this property to deliver the callbacks on a background thread.
         * This property can be set to any type of [CallbackDelivery]. The default value is [CallbackDelivery.MAIN_THREAD].
         */
        @Volatile
        var revenueCallbackDelivery: CallbackDelivery = CallbackDelivery.MAIN_THREAD
    }



}
