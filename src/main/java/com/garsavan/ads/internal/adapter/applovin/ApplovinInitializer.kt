/*
 * Starts the AppLovin SDK for the mediation layer and publishes readiness as a boolean state flow.
 * initializeSdk delegates to initializeSdkInternal. If the SDK is already initialized, that method
 * returns its configuration at once. Otherwise it sets the user id, verbose logging and the
 * optional terms and privacy flow, then suspends until AppLovin's listener resumes it with the
 * configuration. Both paths set the state to true and post onCmpFlowComplete with a null error.
 * cmpFlowSettings only takes effect if assigned before initialization starts.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.net.Uri

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context,
) : MediationInitializer {

    private val _initializationState = MutableStateFlow(false)
    /**
     * A read-only view, so observers can watch readiness but only this class can change it.
     */
    override val initializationState: StateFlow<Boolean> by lazy {
        _initializationState.asStateFlow()
    }

    /**
     * Optional CMP settings to enable AppLovin's built-in TermsAndPrivacyPolicyFlow.
     * Set before initializeSdk() is called; they are applied during initialization.
     */
    @Volatile
    var cmpFlowSettings: GarsavanCmpFlowSettings? = null

    /**
     * Posted through AndroidHandler once the SDK has finished initializing.
     * @param errorMessage null when initialization completed without error.
     */
    @Volatile
    var onCmpFlowComplete: ((errorMessage: String?) -> Unit)? = null

    /**
     * Read from the SDK configuration on every access and uppercased, so "us" becomes "US".
     */
    override val countryCode: String
        get() = applovinSdkProvider().configuration.countryCode.uppercase()

    override suspend fun initializeSdk(
        key: String,
        userId: String
    ): Result<Unit> {
        // The returned Result is always success; anything thrown by initializeSdkInternal
        // propagates instead of being wrapped.
        initializeSdkInternal(key, userId)
        return Result.success(Unit)
    }

    suspend fun initializeSdkInternal(key: String, userId: String?): AppLovinSdkConfiguration {
        // The provider is called again at each use rather than cached, so each call reads whatever
        // instance it currently supplies.
        if (applovinSdkProvider().isInitialized) {
            GarsavanLogger.info(TAG, "Applovin SDK already initialized, returning")
            _initializationState.value = true
            deliverCmpComplete(null)
            return applovinSdkProvider().configuration
        }

        // Cancelling the caller does not stop AppLovin's initialization. The listener checks
        // isActive before resuming, so it never resumes an already cancelled continuation.
        return suspendCancellableCoroutine {
            GarsavanLogger.info(TAG, "Initializing Applovin SDK")
            val settings = applovinSdkProvider().settings
            settings.setUserIdentifier(userId)
            settings.setVerboseLogging(GarsavanLogger.enableLogs)
            // Must run before initialize so the terms and privacy flow is configured when the SDK
            // starts.
            applyCmpFlowSettings(cmpFlowSettings)
            val initConfig = AppLovinSdkInitializationConfiguration.builder(key, contextProvider())
                .setMediationProvider("max")
                .setTestDeviceAdvertisingIds(emptyList())
                .build()

            applovinSdkProvider().initialize(
                initConfig,
                object : AppLovinSdk.SdkInitializationListener {
                    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
                        _initializationState.value = true
                        GarsavanLogger.info(TAG, "Applovin SDK initialized with config: $configuration")
                        deliverCmpComplete(null)
                        if (it.isActive) {
                            it.resume(configuration)
                        }
                    }
                }
            )
        }
    }

    private fun applyCmpFlowSettings(settings: GarsavanCmpFlowSettings?) {
        // With null or disabled settings, AppLovin's flow settings are left unchanged.
        if (settings == null || !settings.enabled) return
        try {
            val termsFlow = applovinSdkProvider().settings.termsAndPrivacyPolicyFlowSettings
            termsFlow.isEnabled = true
            termsFlow.setShowTermsAndPrivacyPolicyAlertInGdpr(settings.showTermsAndPrivacyPolicyAlertInGdpr)
            // Only the optional values that are non-null are passed to the SDK; absent ones keep
            // the SDK's existing values.
            settings.privacyPolicyUri?.let { termsFlow.setPrivacyPolicyUri(Uri.parse(it)) }
            settings.termsOfServiceUri?.let { termsFlow.setTermsOfServiceUri(Uri.parse(it)) }
            settings.debugUserGeography?.let { termsFlow.setDebugUserGeography(it) }
            GarsavanLogger.info(TAG, "Applied CMP flow settings: $settings")
        } catch (t: Throwable) {
            // Failures are only logged, so a bad setting does not block SDK initialization.
            GarsavanLogger.error(TAG, "Failed to apply CMP flow settings: ${t.message}", t)
        }
    }

    private fun deliverCmpComplete(errorMessage: String?) {
        // The callback is captured at this moment; if none is set, nothing is posted.
        val callback = onCmpFlowComplete ?: return
        AndroidHandler.createHandler().post {
            try {
                callback(errorMessage)
            } catch (t: Throwable) {
                GarsavanLogger.error(TAG, "onCmpFlowComplete threw: ${t.message}", t)
            }
        }
    }

    companion object {
        private const val TAG = "ApplovinInitializer"
    }
}
