/*
 * Pairs a mediation type with a key and string extras, empty by default.
 */
package com.garsavan.ads

data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extraInformation: Map<String, String> = emptyMap(),
) {
    enum class GarsavanMediationType {
        MAX, LevelPlay;

        /**
         * Lowercase name per mediation type.
         */
        val mediatorName: String get() = when (this) {
            MAX -> "applovin"
            LevelPlay -> "levelplay"
        }
    }
}
