// Stand-in for the Unity engine's UnityPlayer: its current activity, and messages to Unity's
// objects printed one a line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only prints the message; no Unity object receives it.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + " " + message);
    }
}
