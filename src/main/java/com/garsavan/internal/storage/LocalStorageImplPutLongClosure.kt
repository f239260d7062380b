package com.garsavan.internal.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

/**
 * Action to store a long value in the DataStore preferences.
 *
 * @param key The key to store the value under
 * @param value The long value to store
 */
internal class LocalStorageImplPutLongClosure(
    private val key: String,
    private val value: Long,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Executes the action to store the long value in the given preferences.
     *
     * @param preferences The mutable preferences to modify
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any long already stored under this key; an int stored under the same name is
        // not converted.
        preferences[longPreferencesKey(key)] = value
    }
}
