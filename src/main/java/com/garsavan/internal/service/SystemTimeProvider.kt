/*
 * Supplies the current time as epoch milliseconds from the system clock.
 */
package com.garsavan.internal.service

internal class SystemTimeProvider : TimeProvider {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
