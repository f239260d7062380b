/*
 * Declares the front end that fullscreen ad logic goes through: it checks readiness, loads trial
 * or holdout ads, applies mediation settings and extra parameters, and shows ads as a ShowSession.
 * All methods except configureMediationSettings take a GarsavanAdFormatType. Callers pass tracking
 * callbacks into the load methods, and results come back through the return values.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.MutableSharedFlow

internal interface FullscreenAdapter {
    fun isReady(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String?,
    ): Boolean

    suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (
            GarsavanAdInternal,
            GarsavanAdFormatType,
            Boolean,
            String?
        ) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit
    ): FullscreenAd

    /**
     * Unlike loadTrial, this takes an already resolved AdUnit and a requestId, and reports failure
     * through Result instead of returning a FullscreenAd.
     */
    suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (
            GarsavanAdInternal,
            GarsavanAdFormatType,
            Boolean,
            String?
        ) -> Unit
    ): Result<GarsavanAdInternal>

    fun configureMediationSettings(
        mediationSettings: MediationSettings,
        registeredAdUnits: AdUnitsRegistered
    )

    fun setExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?
    )

    fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    )

    fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): ShowSession

    fun notifyShown(adFormatType: GarsavanAdFormatType)

    companion object {
        // This is created once with the companion, so every use shares this one instance and its
        // stack trace.
        val noAdAvailableException = Exception("No ad available")
        // It is built with default arguments, so it has no replay. Collectors only see values
        // emitted after they subscribe, and an emit with no collectors is lost.
        val isAdShowingFlow = MutableSharedFlow<Boolean>()
    }
}
