/*
 * Declares the event-logging contract for session start, ad impression, purchase, install and
 * custom events, plus partial and full user state updates, each taking its data as JSON strings.
 */
package com.garsavan

interface GarsavanAnalytics {

    fun logSessionStartEvent(customPayloadJson: String?)

    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    )

    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    )

    /**
     * The attributes JSON is required here, unlike the optional custom payloads of the other
     * methods.
     */
    fun logPartialStateUpdateEvent(userStateAttributesJson: String)

    fun logFullStateUpdateEvent(userStateAttributesJson: String)

    fun logCustomEvent(eventType: String, customPayloadJson: String?)

    fun logInstallEvent(customPayloadJson: String?)
}
