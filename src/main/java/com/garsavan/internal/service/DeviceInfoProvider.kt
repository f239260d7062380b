/*
 * Collects app, OS, hardware, locale, country, advertising-ID and session details into one
 * EnvironmentAttributes value and caches it behind a coroutine Mutex. get() builds the value on
 * first use and returns the same object until refreshSession() or updateActivityTime() clears the
 * cache, so the next get() rebuilds it. Each lookup is wrapped so that a thrown exception is
 * logged and replaced by a fixed fallback, and building the attributes as a whole does not fail
 * for that reason.
 */
package com.garsavan.internal.service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceInfoProvider(
    private val appContext: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
    private val unitySdkVersion: String? = null,
) : AttributesProvider {

    /**
     * Holds the last built attributes; it is read and written only while mutex is held, and null
     * means the next get() must rebuild.
     */
    private var cachedAttributes: EnvironmentAttributes? = null
    private val mutex = Mutex()

    /**
     * The lock covers the check and the build together, so callers that arrive at the same time
     * share one build instead of each building its own.
     */
    override suspend fun get(): EnvironmentAttributes = mutex.withLock {
        cachedAttributes ?: buildAttributes().also { cachedAttributes = it }
    }

    private suspend fun buildAttributes(): EnvironmentAttributes = EnvironmentAttributes(
        appVersion = getAppVersion(),
        garsavanNativeSdk = "2.5.1",
        garsavanUnitySdk = unitySdkVersion,
        platform = ANDROID,
        osVersion = runOrDefault(UNKNOWN) { Build.VERSION.RELEASE ?: UNKNOWN },
        buildNumber = runOrDefault(UNKNOWN) { Build.ID ?: UNKNOWN },
        deviceModel = runOrDefault(UNKNOWN) { Build.MODEL ?: UNKNOWN },
        deviceManufacturer = runOrDefault(UNKNOWN) { Build.MANUFACTURER ?: UNKNOWN },
        deviceType = resolveDeviceType(),
        deviceMemory = getTotalMemory(),
        locale = runOrDefault(UNKNOWN) { Locale.getDefault().toLanguageTag() },
        localTimezone = runOrDefault(UNKNOWN) { TimeZone.getDefault().id },
        country = getCountry(),
        gaid = runOrDefault(null) { cachedGaidProvider.getCached()?.lowercase(Locale.ROOT) },
        // Not provided by this attributes source
        null,
        sessionCount = runOrDefault(0L) { sessionManager.getSessionCount() },
        lastSessionLength = runOrDefault(0L) { sessionManager.getLastSessionLength() },
    )

    /**
     * Logs the exception with the fallback value and returns that fallback, so one failing lookup
     * yields an "unknown", null or 0 field instead of failing the whole build.
     */
    private inline fun <T> runOrDefault(default: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to resolve attribute, using default: $default", e)
        default
    }

    private fun getAppVersion(): String = try {
        val packageManager = appContext.packageManager
        val packageName = appContext.packageName
        packageManager.getPackageInfo(packageName, 0).versionName ?: UNKNOWN
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to get app version", e)
        UNKNOWN
    }

    private fun getTotalMemory(): Long = try {
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // Converts bytes to whole mebibytes with truncating division, so 4294967296 bytes gives
        // 4096.
        memoryInfo.totalMem / BYTES_PER_MB
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to get total memory", e)
        0L
    }

    private fun resolveDeviceType(): String = try {
        val screenLayoutSize =
            appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // Size buckets LARGE and XLARGE count as tablet; SMALL, NORMAL and UNDEFINED count as
        // phone.
        if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) TABLET else PHONE
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to resolve device type", e)
        PHONE
    }

    /**
     * Uses the SIM country ISO when it is present and not blank, otherwise the default locale's
     * country, lowercased with the root locale; an empty SIM value with a "DE" locale yields "de".
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    internal fun getCountry(): String? = try {
        val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simIso = tm?.simCountryIso
        val country = if (simIso.isNullOrBlank()) Locale.getDefault().country else simIso
        country.lowercase(Locale.ROOT)
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "Failed to get country", e)
        null
    }

    /**
     * The session manager is updated first and the cache cleared afterwards, so the next get()
     * reads the new session count and length.
     */
    override suspend fun refreshSession() {
        sessionManager.refreshSession()
        invalidate()
    }

    override suspend fun updateActivityTime() {
        sessionManager.updateActivityTime()
        invalidate()
    }

    /**
     * Takes the same lock as get(), so a build that is already running finishes before the cache
     * is cleared.
     */
    private suspend fun invalidate() = mutex.withLock {
        cachedAttributes = null
    }

    companion object {
        private const val TAG = "GarsavanDeviceInfoProvider"
        private const val ANDROID = "android"
        private const val PHONE = "phone"
        private const val TABLET = "tablet"
        private const val UNKNOWN = "unknown"
        private const val BYTES_PER_MB = 1024L * 1024L
    }
}
