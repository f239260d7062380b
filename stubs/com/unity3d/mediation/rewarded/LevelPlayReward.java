// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation.rewarded;

/** A granted reward; the callers read nothing from it. */
public final class LevelPlayReward {
    /**
     * Unlike the LevelPlay SDK's reward, this stub carries no name or amount.
     */
    LevelPlayReward() {
    }
}
