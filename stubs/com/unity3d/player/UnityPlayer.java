// Stand-in for Unity's player (the host, not rebuilt): the two members the plug-ins use.
// Messages to the game's scripts are logged under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity itself delivers this to the named GameObject's method rather than logging it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
