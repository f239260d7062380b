package com.garsavan.ads

/**
 * Contains additional information about the ad revenue paid. This object is internal to the SDK.
 *
 * @property adLoadId The ad load ID for the ad. This is internal.
 * @property requestId The request ID for the ad.
 */
internal interface GarsavanAdInternal : GarsavanAd {
    /**
     * Both IDs are non-null, so empty ads use empty strings.
     */
    val adLoadId: String
    val requestId: String
    override val adUnitId: String
    override val adFormat: String

    companion object {
        /**
         * Builds a placeholder with empty IDs and empty strings for the non-null fields, and null
         * for the rest.
         */
        fun createEmptyGarsavanAd(): GarsavanAdInternal = GarsavanAdInternalDto(
            "",
            "",
            "",
            null,
            null,
            null,
            "",
            null,
            null,
            null,
            null,
            null,
            null
        )
    }
}
