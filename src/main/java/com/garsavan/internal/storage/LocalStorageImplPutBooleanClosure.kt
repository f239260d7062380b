package com.garsavan.internal.storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * Action to store a boolean value in the DataStore preferences.
 *
 * @param key The key to store the value under
 * @param value The boolean value to store
 */
internal class LocalStorageImplPutBooleanClosure(
    private val key: String,
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Executes the action to store the boolean value in the given preferences.
     *
     * @param preferences The mutable preferences to modify
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        // Overwrites any boolean already stored under this key; the boolean flow reads it back
        // through the same key type.
        preferences[booleanPreferencesKey(key)] = value
    }
}
