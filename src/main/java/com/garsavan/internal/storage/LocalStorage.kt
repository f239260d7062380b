/*
 * Declares suspending key-value storage for String, Int, Long and Boolean values; the type of the
 * value or default argument picks the overload, so get(key, 0L) reads a Long.
 */
package com.garsavan.internal.storage

internal interface LocalStorage {
    suspend fun put(key: String, value: String)
    suspend fun put(key: String, value: Int)
    suspend fun put(key: String, value: Long)
    suspend fun put(key: String, value: Boolean)

    suspend fun get(key: String, defaultValue: String): String
    suspend fun get(key: String, defaultValue: Int): Int
    suspend fun get(key: String, defaultValue: Long): Long
    suspend fun get(key: String, defaultValue: Boolean): Boolean

    suspend fun delete(key: String)
    suspend fun clearAll()
}
