/*
 * Tests the path from the Firebase messaging service to Unity. The stub UnityPlayer's receiver
 * records each UnitySendMessage as "object.method:message", so the assertions compare plain
 * strings such as "Game.OnProviderToken:t1". The bridge's static unityObjectName is set by
 * reflection to stand for a finished initialize call. The tests cover storing and forwarding
 * tokens, handing foreground messages to Unity as JSON, and posting background messages as
 * notifications.
 */
package com.obvorix.maskgun.openpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPushFirebaseTest {
    private final List<String> unity = new ArrayList<>();
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        // Sets UnityPlayer.currentActivity through the stub activity's onCreate before any service
        // or bridge call.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.receiver = (object, method, message) -> unity.add(object + "." + method + ":" + message);
    }

    @Test
    public void initializeSendsTheStoredTokenAndThenFirebasesAnswer() throws Exception {
        // With no object name, a new token is only stored: the list must still be empty after
        // onNewToken.
        unityObject(null);
        Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get().onNewToken("stored");
        assertTrue(unity.isEmpty());
        // Android starts the manifest's FirebaseInitProvider with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        OpenPushFirebaseBridge.initialize("Game");
        // initialize must first send the token it had stored, before Firebase answers.
        assertEquals("Game.OnProviderToken:stored", unity.get(0));
        // Waits up to 600 rounds of 50 ms, that is 30 s, for a second message. The main looper is
        // idled each round so callbacks posted to it can run.
        for (int i = 0; i < 600 && unity.size() == 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No Google Play services here, so Firebase refuses the token request.
        assertEquals("Game.OnProviderRegistrationFailed:MISSING_INSTANCEID_SERVICE", unity.get(1));
    }

    // What OpenPushFirebaseBridge.initialize("Game") sets before it asks Firebase for a token.
    private static void unityObject(String name) throws Exception {
        Field field = OpenPushFirebaseBridge.class.getDeclaredField("unityObjectName");
        field.setAccessible(true);
        field.set(null, name);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs: message("a", "1") puts "1" under "a".
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewTokenIsStoredAndSentAndAnEmptyOneIgnored() throws Exception {
        unityObject("Game");
        unity.clear();
        OpenPushFirebaseMessagingService service = Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get();
        // The empty token must be dropped, so exactly one OnProviderToken message is sent, and
        // "t1" is what lands in the preferences.
        service.onNewToken("");
        service.onNewToken("t1");
        assertEquals("Game.OnProviderToken:t1", unity.get(0));
        assertEquals(1, unity.stream().filter(m -> m.contains("OnProviderToken")).count());
        assertEquals("t1", activity.getSharedPreferences(OpenPushFirebaseBridge.PREFERENCES, 0).getString(OpenPushFirebaseBridge.TOKEN_KEY, null));
    }

    @Test
    public void aMessageInTheForegroundGoesToUnityAsJson() throws Exception {
        unityObject("Game");
        unity.clear();
        OpenPushFirebaseMessagingService service = Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get();
        // The data "title" is set as well as "gcm.n.title". The JSON sent to Unity must take "Data
        // title" for its title and "N body" for its body.
        service.onMessageReceived(message("op_message_id", "m1", "title", "Data title", "gcm.n.e", "1", "gcm.n.title", "N title", "gcm.n.body", "N body"));
        String prefix = "Game.OnProviderForegroundNotification:";
        String sent = unity.stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        JSONObject json = new JSONObject(sent.substring(prefix.length()));
        assertEquals("Data title", json.getString("title"));
        assertEquals("N body", json.getString("body"));
        assertEquals("m1", json.getString("op_message_id"));
        // A foreground message must not also post a notification.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aMessageInTheBackgroundIsPostedOnTheGameChannel() throws Exception {
        // The activity is finished and the only running process is marked cached, so the service
        // sees the app in the background.
        activity.finish();
        OpenPushFirebaseMessagingService service = Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), new String[] {activity.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // m2 has a title and a text and must be posted. m3 has a title and no body, and only one
        // notification may result.
        service.onMessageReceived(message("op_message_id", "m2", "gcm.n.e", "1", "gcm.n.title", "N title", "alert", "Alert", "body", "Body", "k", "v"));
        service.onMessageReceived(message("op_message_id", "m3", "title", "No body"));
        assertEquals(1, shadowOf(notifications()).size());
        // The notification ID is the hash code of op_message_id. Its title comes from
        // "gcm.n.title" and its text from "alert" rather than "body". Other data keys, such as
        // "k", ride along as extras on the open intent.
        Notification n = shadowOf(notifications()).getNotification("m2".hashCode());
        assertEquals("defaultNotifications@MG", n.getChannelId());
        assertEquals("N title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alert", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Alert", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v", open.getStringExtra("k"));
    }
}
