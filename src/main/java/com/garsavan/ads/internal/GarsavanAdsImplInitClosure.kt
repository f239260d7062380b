package com.garsavan.ads.internal

import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Brings up the mediation layer for `mediationInfo`. Applies the
 * mediation-specific settings from a successful config result when available,
 * then initializes the mediation SDK. Once it is initialized, the config cache
 * is refreshed asynchronously.
 */
internal class GarsavanAdsImplInitClosure(
    private val configResult: Result<ConfigInitResult>,
    private val adsImpl: GarsavanAdsImpl,
    private val userId: String,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Mediation settings must be applied before initializeSdk so the SDK starts with the
     * configured ad units.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // --- Mediation-specific setup ---
        configResult.onSuccess { result ->
            val medSettings = result.mediationSettings
            val adUnits = result.registeredAdUnits
            // Both values are required; if either is null, or the config result failed, the
            // adapter keeps its existing settings and init still proceeds.
            if (medSettings != null && adUnits != null) {
                adsImpl.fullscreenAdapter.configureMediationSettings(medSettings, adUnits)
            }
        }

        // --- Initialize mediation SDK ---
        adsImpl.mediationInitializer.initializeSdk(adsImpl.mediationInfo.key, userId)
            .onFailure { error ->
                GarsavanLogger.error(
                    "GarsavanAds",
                    "${adsImpl.mediationInfo.mediationType} SDK initialization failed: " +
                        "${error.message}",
                )
            }
            .onSuccess {
                // Launched on the SDK scope instead of awaited, so invoke returns without waiting
                // for the cache refresh; an init failure skips the refresh.
                adsImpl.scope.launch { adsImpl.configRepository.refreshCache() }
            }
    }
}
