/*
 * Keeps typed key-value pairs in one DataStore preferences file. Every write goes through a single
 * DataStore edit call, and every read takes only the current snapshot of the data flow. A missing
 * key reads as the caller's default value. A String must pass a UTF-8 byte-size check before it is
 * written.
 */
package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.text.Charsets

/**
 * Default [LocalStorage] implementation backed by Android DataStore.
 *
 * @property context Android context used to open the preferences store.
 * @property maxDataSizeBytes Maximum allowed UTF-8 size for string values in bytes.
 */
internal class LocalStorageImpl(
    private val context: Context,
    private val maxDataSizeBytes: Long = DEFAULT_MAX_DATA_SIZE_BYTES
) : LocalStorage {

    /**
     * With the default settings, a String value may be at most 2 * 1024 * 1024 = 2,097,152 UTF-8
     * bytes.
     */
    companion object {

        /**
         * Default maximum string payload size accepted by [put].
         */
        private const val DEFAULT_MAX_DATA_SIZE_BYTES = 2 * 1024 * 1024L

        /**
         * Error message used when a string payload exceeds [maxDataSizeBytes].
         */
        private const val EXCEED_SIZE_ERROR = "Value exceeds max size"

        /**
         * Name of the preferences file backing this storage.
         */
        private const val STORAGE_NAME = "garsavan_local_storage"
    }

    private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(STORAGE_NAME)

    override suspend fun put(key: String, value: String) {
        // The limit counts encoded bytes, not characters. For example, "é" is one character but
        // two bytes.
        val byteSize = value.toByteArray(Charsets.UTF_8).size.toLong()
        // require throws IllegalArgumentException before edit runs, so a value that is too large
        // stores nothing. A value exactly at the limit is accepted.
        require(byteSize <= maxDataSizeBytes) { EXCEED_SIZE_ERROR }
        context.dataStore.edit(LocalStorageImplPutStringClosure(key, value))
    }

    /**
     * Int, Long and Boolean values have a fixed size, so these overloads skip the size check.
     */
    override suspend fun put(key: String, value: Int) {
        context.dataStore.edit(LocalStorageImplPutIntClosure(key, value))
    }

    override suspend fun put(key: String, value: Long) {
        context.dataStore.edit(LocalStorageImplPutLongClosure(key, value))
    }

    override suspend fun put(key: String, value: Boolean) {
        context.dataStore.edit(LocalStorageImplPutBooleanClosure(key, value))
    }

    /**
     * first() takes the snapshot stored at call time and then stops collecting, so the call does
     * not wait for later changes.
     */
    override suspend fun get(key: String, defaultValue: String): String =
        context.dataStore.data
            .map { preferences -> preferences[stringPreferencesKey(key)] ?: defaultValue }
            .first()

    override suspend fun get(key: String, defaultValue: Int): Int =
        context.dataStore.data
            .map { preferences -> preferences[intPreferencesKey(key)] ?: defaultValue }
            .first()

    override suspend fun get(key: String, defaultValue: Long): Long =
        context.dataStore.data
            .map { preferences -> preferences[longPreferencesKey(key)] ?: defaultValue }
            .first()

    override suspend fun get(key: String, defaultValue: Boolean): Boolean =
        LocalStorageImplGetBooleanClosure(context.dataStore.data, key, defaultValue)
            .first()

    override suspend fun delete(key: String) {
        // The caller does not say which type the key was stored under, so all four typed keys with
        // this name are removed in one edit.
        context.dataStore.edit { preferences ->
            preferences.remove(stringPreferencesKey(key))
            preferences.remove(intPreferencesKey(key))
            preferences.remove(longPreferencesKey(key))
            preferences.remove(booleanPreferencesKey(key))
        }
    }

    override suspend fun clearAll() {
        // Removes every entry in this preferences file in a single edit.
        context.dataStore.edit { preferences -> preferences.clear() }
    }
}
