package com.garsavan.internal.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Action to store a string value in the DataStore preferences.
 *
 * @param key The key to store the value under
 * @param value The string value to store
 */
internal class LocalStorageImplPutStringClosure(
    private val key: String,
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Executes the action to store the string value in the given preferences.
     *
     * @param preferences The mutable preferences to modify
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any string already stored under this key; keys of other types with the same
        // name are left alone.
        preferences[stringPreferencesKey(key)] = value
    }
}
