/*
 * Models a purchase event for kotlinx.serialization, adding product, currency, amount and status
 * to the fields it overrides from CoreEvent; errorCode, referenceId, customPayload and
 * environmentAttributes default to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * SerialName gives this class the serial name purchase, which eventType repeats; EncodeDefault is
 * needed there because kotlinx.serialization Json by default omits properties equal to their
 * default.
 */
@Serializable
@SerialName("purchase")
data class PurchaseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    
    // Purchase-specific attributes
    val productId: String,
    val currencyCode: String,
    val totalAmount: Double,
    val status: String,
    
    val errorCode: String? = null,
    val referenceId: String? = null,
    
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    // Always written, even though it only ever holds the default
    @OptIn(ExperimentalSerializationApi::class)
    @EncodeDefault
    override val eventType: String = "purchase"
}
