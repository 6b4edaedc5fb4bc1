/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (unity-classes.jar), which the
 * game's plug-ins call. It holds the current activity and hands each UnitySendMessage to the
 * receiver that the example or a test registered, logging it either way.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** What the engine would do with a message: the example or a test sets it. */
    public interface MessageReceiver {
        void onMessage(String object, String method, String message);
    }

    public static Activity currentActivity;
    public static volatile MessageReceiver receiver;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
        MessageReceiver target = receiver;
        if (target != null) target.onMessage(object, method, message);
    }
}
