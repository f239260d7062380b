package com.garsavan.internal.storage

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Custom [Flow] implementation for observing boolean preferences from DataStore.
 *
 * Transforms a DataStore [Preferences] flow into a boolean flow, providing a default
 * value if the key doesn't exist yet.
 *
 * @param flow Source DataStore preferences flow
 * @param key Storage key to fetch
 * @param defaultValue Value to emit if key doesn't exist
 */
internal class LocalStorageImplGetBooleanClosure(
    private val flow: Flow<Preferences>,
    private val key: String,
    private val defaultValue: Boolean,
) : Flow<Boolean> {
    /**
     * Collects boolean values from the preferences flow.
     *
     * @param collector Downstream collector
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(
            object : FlowCollector<Preferences> {
                /**
                 * Processes preferences and emits extracted boolean value.
                 *
                 * @param value Preferences snapshot
                 */
                override suspend fun emit(value: Preferences) {
                    // The key is rebuilt on every snapshot; a value stored under this name with
                    // another type reads as absent here, so the default is emitted.
                    val booleanValue = value[booleanPreferencesKey(key)]
                    // One value is emitted per upstream snapshot, even when this key did not
                    // change between snapshots.
                    collector.emit(booleanValue ?: defaultValue)
                }
            },
        )
}
