// Stand-in for Unity's UnityPlayer: Unity is the host program and is not rebuilt here. It holds only
// the static currentActivity that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's class, this stub holds only the field and has no player methods.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
