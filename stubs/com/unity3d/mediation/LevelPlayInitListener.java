// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation;

public interface LevelPlayInitListener {
    void onInitSuccess(LevelPlayConfiguration configuration);

    void onInitFailed(LevelPlayInitError error);
}
