// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer (Unity, the host program, is not rebuilt):
// only the static currentActivity that the Unity bridge reads, which Unity sets to the Activity it runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
