@file:JvmName("BaseEventKt")

package com.garsavan.internal.backend.model

/**
 * Returns a copy of the given [BaseEvent] with its environment attributes replaced by [attrs].
 *
 * Each subclass is copied through its own copy() so all other fields are kept.
 */
fun BaseEvent.withEnvironmentAttributes(attrs: EnvironmentAttributes): BaseEvent =
    when (this) {
        is PurchaseEvent -> copy(environmentAttributes = attrs)
        is SessionStartEvent -> copy(environmentAttributes = attrs)
        is InstallEvent -> copy(environmentAttributes = attrs)
        is ImpressionEvent -> copy(environmentAttributes = attrs)
        is CustomEvent -> copy(environmentAttributes = attrs)
        is FullStateUpdateEvent -> copy(environmentAttributes = attrs)
        is PartialStateUpdateEvent -> copy(environmentAttributes = attrs)
        is AdClickedEvent -> copy(environmentAttributes = attrs)
        is AdHiddenEvent -> copy(environmentAttributes = attrs)
        is AdShowFailedEvent -> copy(environmentAttributes = attrs)
        is BidResponseEvent -> copy(environmentAttributes = attrs)
        is EstimatedAdRevenueEvent -> copy(environmentAttributes = attrs)
        is AdReviewCreativeIdGeneratedEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeAttemptEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeFailedEvent -> copy(environmentAttributes = attrs)
        is SdkInitializeCompletedEvent -> copy(environmentAttributes = attrs)
        is EventEvictionEvent -> copy(environmentAttributes = attrs)
    }
