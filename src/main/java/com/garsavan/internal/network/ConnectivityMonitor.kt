package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Network connectivity monitor using [ConnectivityManager] and [NetworkCallback].
 *
 * Provides a simple "is online?" check and async callbacks for connectivity
 * changes.
 *
 * Callbacks are delivered on the thread provided by Android's
 * ConnectivityManager. Listeners should be lightweight.
 *
 * @param context Application context for accessing system services.
 */
internal class ConnectivityMonitor(context: Context) {

    companion object {
        private const val TAG = "ConnectivityMonitor"
    }

    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val onConnectedListeners = CopyOnWriteArrayList<() -> Unit>()

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Set when the callback cannot be registered, since no reconnect would then be reported.
    private var assumeOnline = false

    init {
        if (connectivityManager != null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    GarsavanLogger.debug(TAG, "Network available")
                    notifyConnectedListeners()
                }

                override fun onLost(network: Network) {
                    GarsavanLogger.debug(TAG, "Network lost")
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    val hasInternet = networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    )
                    // onCapabilitiesChanged can fire many times per network, so listeners may be
                    // notified repeatedly, including after onAvailable already did.
                    if (hasInternet) {
                        notifyConnectedListeners()
                    }
                }
            }
            this.networkCallback = callback

            try {
                // The default network callback follows only the network the system currently uses
                // for apps, not every connected network.
                connectivityManager.registerDefaultNetworkCallback(callback)
            } catch (e: Exception) {
                // Registration failed; continue without a callback
                GarsavanLogger.warn(TAG, "Failed to register network callback, assuming online", e)
                // With no registered callback, unregister() skips the system call and listeners
                // are never notified by this monitor.
                this.networkCallback = null
                assumeOnline = true
            }
        }
    }

    /**
     * Check if the device currently has network connectivity.
     *
     * Returns `true` when a network with internet capability is available,
     * or when no ConnectivityManager is available or its callback could not be registered.
     *
     * @return `true` if the device has internet connectivity.
     */
    fun isOnline(): Boolean {
        return isCurrentlyConnected()
    }

    /**
     * Register a listener that is notified when connectivity becomes available.
     *
     * The listener is called on the thread provided by ConnectivityManager.
     * It should be lightweight.
     *
     * @param listener Called when network becomes available.
     */
    fun addOnConnectedListener(listener: () -> Unit) {
        onConnectedListeners.add(listener)
    }

    /**
     * Suspend until network connectivity is available.
     *
     * Returns immediately if already online.
     */
    suspend fun awaitConnected() {
        if (isOnline()) return
        suspendCancellableCoroutine { continuation ->
            lateinit var actualListener: () -> Unit
            actualListener = {
                // Only the caller that actually removes the listener resumes
                if (onConnectedListeners.remove(actualListener)) {
                    continuation.resume(Unit)
                }
            }
            addOnConnectedListener(actualListener)

            // Re-check in case connectivity was restored between check and registration
            if (isOnline()) {
                if (onConnectedListeners.remove(actualListener)) {
                    continuation.resume(Unit)
                }
            }

            // Removing the listener on cancellation keeps a cancelled waiter from being resumed
            // and drops its reference to the continuation.
            continuation.invokeOnCancellation {
                onConnectedListeners.remove(actualListener)
            }
        }
    }

    /**
     * Release resources held by this monitor.
     *
     * Unregisters the network callback.
     */
    fun unregister() {
        val callback = networkCallback
        if (callback != null) {
            try {
                connectivityManager?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                GarsavanLogger.debug(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }
        // Cleared even when unregistering fails, so a second unregister() call does nothing.
        networkCallback = null
    }

    private fun isCurrentlyConnected(): Boolean {
        // Without a ConnectivityManager or a registered callback, isOnline() is always true, so
        // awaitConnected() returns at once instead of waiting forever.
        if (connectivityManager == null || assumeOnline) return true // assume online if no manager

        // A missing active network or missing capabilities counts as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun notifyConnectedListeners() {
        // CopyOnWriteArrayList iterates a snapshot, so listeners that remove themselves during
        // this loop do not disturb the iteration.
        for (listener in onConnectedListeners) {
            try {
                // A throwing listener is logged and skipped so the rest are still notified.
                listener()
            } catch (e: Exception) {
                GarsavanLogger.warn(TAG, "Error in onConnected listener", e)
            }
        }
    }
}
