package com.garsavan.ads

/**
 * Controls the thread on which SDK listener callbacks are delivered.
 *
 * - [MAIN_THREAD]: callbacks are delivered on the application's main thread. It is safe to update
 * any UI from inside a callback.
 * - [NATIVE_THREAD]: callbacks are delivered off the main thread, on the thread the underlying ad
 * SDK uses. **No UI access without an explicit switch to the main thread.**
 */
enum class CallbackDelivery {
    /**
     * Callbacks on this thread may update UI directly.
     */
    MAIN_THREAD,
    /**
     * Callbacks arrive on the ad SDK's thread, so UI work must switch threads first.
     */
    NATIVE_THREAD
}
