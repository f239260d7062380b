package com.garsavan.ads

import android.content.Context
import androidx.annotation.WorkerThread

/**
 * Both setters take a Context and are meant for a worker thread, so call them off the UI thread
 * and before initialisation.
 */
interface GarsavanPrivacySettings {
    /**
     * Configures the SDK to provide consent. It should be called before SDK initialisation.
     */
    @WorkerThread
    fun setHasUserConsent(isConsent: Boolean, context: Context)

    /**
     * Configures the SDK's do-not-sell setting. It should be called before SDK initialisation.
     */
    @WorkerThread
    fun setDoNotSell(isDoNotSell: Boolean, context: Context)

}
