/*
 * Relays Firebase Cloud Messaging events to a Unity game object through UnitySendMessage.
 * initialize must run first. It records the receiving object's name, replays any token stored in
 * shared preferences, and asks Firebase for the current instance ID.
 * OpenPushFirebaseMessagingService.publishToken then stores and forwards that ID's token. The
 * messaging service calls back into sendToken and sendForegroundNotification. Every outgoing
 * message passes through sendToUnity, which drops it while no object name is set or when it is
 * null.
 */
package com.obvorix.maskgun.openpush;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

public final class OpenPushFirebaseBridge {
    static final String PREFERENCES = "maskgun.openpush.firebase";
    static final String TOKEN_KEY = "token";

    private static final String TOKEN_METHOD = "OnProviderToken";
    private static final String FAILURE_METHOD = "OnProviderRegistrationFailed";

    /**
     * volatile so the name written by initialize is visible to Firebase callbacks on other
     * threads.
     */
    private static volatile String unityObjectName;

    private OpenPushFirebaseBridge() {}

    public static void initialize(final String objectName) {
        unityObjectName = objectName;
        final String cached = UnityPlayer.currentActivity
                .getSharedPreferences(PREFERENCES, 0)
                .getString(TOKEN_KEY, null);
        // Replaying the cached token gives Unity a value before Firebase answers. When the fresh
        // token is identical, Unity receives it twice.
        if (!TextUtils.isEmpty(cached))
            sendToUnity(TOKEN_METHOD, cached);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(final Task<InstanceIdResult> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    OpenPushFirebaseMessagingService.publishToken(
                            UnityPlayer.currentActivity,
                            task.getResult().getToken());
                }
                else {
                    final Exception error = task.getException();
                    // A null exception message is dropped by sendToUnity, so Unity may receive no
                    // failure notice.
                    sendToUnity(FAILURE_METHOD,
                            error == null ? "FCM token request failed" : error.getMessage());
                }
            }
        });
    }

    static void sendToken(final String token) {
        sendToUnity(TOKEN_METHOD, token);
    }

    static void sendForegroundNotification(final String message) {
        sendToUnity("OnProviderForegroundNotification", message);
    }

    private static void sendToUnity(final String method, final String message) {
        final String target = unityObjectName;
        if (!TextUtils.isEmpty(target) && message != null)
            UnityPlayer.UnitySendMessage(target, method, message);
    }
}
