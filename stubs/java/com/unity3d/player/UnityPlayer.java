// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which Unity hands in at run time;
// it holds only the member that the plug-ins use. The host (a test or the example) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
