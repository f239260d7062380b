package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo

/**
 * Reads consent state per-event so events reflect the user's current
 * consent.
 *
 * Under [GarsavanMediationInfo.GarsavanMediationType.MAX] the state is read
 * directly from `AppLovinPrivacySettings`.
 *
 * Under all other mediators (or when no mediation type is set) we delegate
 * to `PrivacySettings`.
 *
 * Fail-safe: any exception in the AppLovin read path silently falls back
 * to `PrivacySettings`.
 */
class ConsentSnapshotProvider(
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType?,
    private val context: Context,
    private val privacySettings: PrivacySettings,
) {
    /**
     * Read on every call rather than cached, so each event reflects consent at the moment it is
     * built.
     */
    fun snapshot(): ConsentSnapshot {
        if (mediationType != GarsavanMediationInfo.GarsavanMediationType.MAX) {
            return privacySettings.snapshot()
        }

        // Any exception from the AppLovin read, including one from the first of the two calls,
        // returns the PrivacySettings snapshot instead, so a partly read AppLovin state is never
        // returned.
        return runCatching {
            ConsentSnapshot(
                hasUserConsent = AppLovinPrivacySettings.hasUserConsent(context),
                doNotSell = AppLovinPrivacySettings.isDoNotSell(context),
            )
        }.getOrElse {
            privacySettings.snapshot()
        }
    }
}
