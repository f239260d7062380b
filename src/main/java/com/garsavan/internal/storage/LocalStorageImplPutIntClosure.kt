package com.garsavan.internal.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

/**
 * Action to store an integer value in the DataStore preferences.
 *
 * @param key The key to store the value under
 * @param value The integer value to store
 */
internal class LocalStorageImplPutIntClosure(
    private val key: String,
    private val value: Int,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Executes the action to store the integer value in the given preferences.
     *
     * @param preferences The mutable preferences to modify
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any int already stored under this key; a long or string under the same name
        // is a separate entry.
        preferences[intPreferencesKey(key)] = value
    }
}
