package com.garsavan.ads

/**
 * Configuration object for ads. You can use this object to set custom parameters for ad loading.
 *
 * @property overrideBidFloor A custom bid floor for this particular ad placement
 */
@ConsistentCopyVisibility
data class GarsavanAdConfig internal constructor(
    val overrideBidFloor: Double?
) {
    /**
     * Builder exists because the data class constructor is internal; callers outside the module
     * must create configs through build().
     */
    class Builder {
        private var overrideBidFloor: Double? = null

        /**
         * Sets the bid floor for this ad placement
         *
         * @param price The bid floor price
         */
        fun setOverrideBidFloor(price: Double) = apply {
            // Only the last call wins; leaving it unset keeps the floor null.
            overrideBidFloor = price
        }

        /**
         * Sets the bid floor for this ad placement.
         *
         * @param price The bid floor price
         * @return the Builder instance
         */
        @Deprecated("Use setOverrideBidFloor instead", ReplaceWith("setOverrideBidFloor(price)"))
        fun setDynamicBidFloor(price: Double) = setOverrideBidFloor(price)

        /**
         * Each call makes a new immutable config from the builder's current state.
         */
        fun build() = GarsavanAdConfig(
            overrideBidFloor = overrideBidFloor
        )
    }
}
