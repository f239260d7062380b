/*
 * Four event priority levels; ordinal follows declaration order, CRITICAL first.
 */
package com.garsavan.internal.backend.model

enum class EventPriority {
    CRITICAL,
    HIGH,
    STANDARD,
    LOW
}
