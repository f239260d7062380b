/*
 * Suspending lookup of the advertising ID, returning null when none is obtained.
 */
package com.garsavan.internal.service

interface GaidProvider {
    suspend fun getGaid(): String?
}
