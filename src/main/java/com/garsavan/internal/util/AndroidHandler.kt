package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

/**
 * Android-specific utilities for handler creation and system properties.
 */
object AndroidHandler {
    /**
     * Creates a new [Handler] with the main looper.
     *
     * @return A handler bound to the main thread's message queue
     */
    fun createHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    /**
     * Retrieves an Android system property value.
     *
     * @param key System property key to retrieve
     * @return Property value or null if not found or empty
     */
    fun getAndroidSystemProperty(key: String): String? {
        return try {
            val systemProperties = "android.os.SystemProperties"
            // Reflection is used because SystemProperties is not part of the public SDK; any
            // lookup or invoke failure falls through to null.
            val get = Class.forName(systemProperties).getMethod("get", String::class.java)
            val value = get.invoke(null, key) as String
            // An unset property comes back as an empty string, so empty and missing both map to
            // null.
            if (TextUtils.isEmpty(value)) null else value
        } catch (ignored: Exception) {
            null
        }
    }
}
