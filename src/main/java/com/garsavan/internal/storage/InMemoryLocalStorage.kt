/*
 * Holds typed values in one HashMap; a put replaces any earlier value for the key whatever its
 * type, and a get falls back to the default unless the stored type matches.
 */
package com.garsavan.internal.storage

internal class InMemoryLocalStorage : LocalStorage {

    private val store = HashMap<String, Any>()

    override suspend fun put(key: String, value: String) { store[key] = value }
    override suspend fun put(key: String, value: Int) { store[key] = value }
    override suspend fun put(key: String, value: Long) { store[key] = value }
    override suspend fun put(key: String, value: Boolean) { store[key] = value }

    /**
     * A key last set with put(key, 5) reads back here as defaultValue, because the safe cast of
     * the Int to String fails.
     */
    override suspend fun get(key: String, defaultValue: String): String =
        store[key] as? String ?: defaultValue

    override suspend fun get(key: String, defaultValue: Int): Int =
        store[key] as? Int ?: defaultValue

    override suspend fun get(key: String, defaultValue: Long): Long =
        store[key] as? Long ?: defaultValue

    override suspend fun get(key: String, defaultValue: Boolean): Boolean =
        store[key] as? Boolean ?: defaultValue

    override suspend fun delete(key: String) { store.remove(key) }

    override suspend fun clearAll() { store.clear() }
}
