/*
 * Stand-in for the Unity engine's launcher activity (unity-classes.jar): it only makes itself
 * UnityPlayer.currentActivity, as the engine's activity does, so the plug-ins can reach it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
