package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay

/**
 * GarsavanPrivacySettings implementation that keeps the current privacy state
 * AND forwards the signals to the mediation SDKs (AppLovin, LevelPlay).
 */
class PrivacySettings : GarsavanPrivacySettings {

    companion object {
        private const val TAG = "PrivacySettings"
    }

    @Volatile
    private var state = ConsentSnapshot()

    /** Snapshot of the current privacy-state tuple (single @Volatile read). */
    fun snapshot(): ConsentSnapshot = state

    // Failures of the mediation SDK calls are ignored.
    override fun setHasUserConsent(consent: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setHasUserConsent called with $consent")
        // Local state is updated first, so snapshot reflects the new consent even if forwarding to
        // a mediation SDK throws.
        synchronized(this) { state = state.copy(hasUserConsent = consent) }
        runCatching { AppLovinPrivacySettings.setHasUserConsent(consent, context) }
        runCatching { LevelPlay.setConsent(consent) }
    }

    override fun setDoNotSell(doNotSell: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setDoNotSell called with $doNotSell")
        synchronized(this) { state = state.copy(doNotSell = doNotSell) }
        runCatching { AppLovinPrivacySettings.setDoNotSell(doNotSell, context) }
        // LevelPlay receives the flag as the metadata string "true" or "false", not as a Boolean.
        runCatching { LevelPlay.setMetaData("do_not_sell", if (doNotSell) "true" else "false") }
    }
}
