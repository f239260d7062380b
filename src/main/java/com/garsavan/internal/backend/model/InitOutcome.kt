package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Possible outcomes of initialization, serialized under their lowercase names.
 */
@Serializable
public enum class InitOutcome {
    /**
     * Wire names come from SerialName, so renaming constants keeps JSON stable.
     */
    @SerialName("fresh") FRESH,
    @SerialName("cache") CACHE,
    @SerialName("force_holdout") FORCE_HOLDOUT,
}
