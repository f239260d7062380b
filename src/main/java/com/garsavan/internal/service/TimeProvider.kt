/*
 * Source of the current time in milliseconds, behind an interface so implementations can be
 * swapped.
 */
package com.garsavan.internal.service

internal interface TimeProvider {
    fun currentTimeMillis(): Long
}
