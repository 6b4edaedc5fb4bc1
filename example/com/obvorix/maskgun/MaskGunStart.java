/*
 * The start: the game's launcher activity under Robolectric, with this class doing what the game's
 * C# scripts do. It starts the stand-in OpenPush server on 127.0.0.1, launches the activity, starts
 * the Firebase bridge and the OpenPush Unity bridge, registers a player, hands in one foreground push,
 * adds tags, fetches in-app messages, sends one live update and one local notification, and prints
 * each Unity event and message and what the server holds. Run it with: bash build.sh test -Dtest=MaskGunStart
 */
package com.obvorix.maskgun;

import static org.robolectric.Shadows.shadowOf;

import ai.openpush.unity.OpenPushUnityBridge;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.obvorix.localnotification.plugin.library.LocalNotificationManager;
import com.obvorix.localnotification.plugin.library.NotificationAlarmReceiver;
import com.obvorix.maskgun.openpush.OpenPushFirebaseBridge;
import com.obvorix.maskgun.openpush.OpenPushFirebaseMessagingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Paths;

import openpush.server.OpenPushStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskGunStart {
    private static volatile String providerToken;

    /** Lets the SDK's background work finish, and runs what it posted to the main thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        OpenPushStandInServer server = new OpenPushStandInServer(0, null);
        server.iamFile = Paths.get("stubs/openpush/server/iam.json");
        System.out.println("OpenPush stand-in server at " + server.url());

        // Unity's side: print every message, and hand pushes and tokens on as the C# scripts do.
        UnityPlayer.receiver = (object, method, message) -> {
            System.out.println("Unity message " + object + "." + method + ": " + message);
            if (method.equals("OnProviderToken")) providerToken = message;
            if (method.equals("OnProviderForegroundNotification")) OpenPushUnityBridge.processForeground(message);
        };
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        // A token that Firebase gave an earlier run of the game.
        Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get().onNewToken("fcm-token-of-an-earlier-run");
        OpenPushFirebaseBridge.initialize("OpenPushManager");
        settle();

        OpenPushUnityBridge.initialize(activity, "app1", "maskgun", server.url(), "unity/2022.3", providerToken);
        OpenPushUnityBridge.setListener((type, payload) -> System.out.println("Unity event " + type + ": " + payload));
        OpenPushUnityBridge.register("player-42", "player42@example.com");
        settle();

        Bundle push = new Bundle();
        push.putString("op_message_id", "duel-1");
        push.putString("title", "Duel");
        push.putString("body", "A rival wants a rematch");
        Robolectric.buildService(OpenPushFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        OpenPushUnityBridge.addTags("{\"level\":\"3\",\"mask\":\"fox\"}");
        OpenPushUnityBridge.fetch();
        settle();

        System.out.println("live update: " + OpenPushUnityBridge.handleLiveUpdate(activity, "{\"live_notification\":{\"key\":\"progress\","
                + "\"instance_id\":\"raid\",\"event\":\"start\",\"sequence\":1,\"event_attributes\":{\"title\":\"Raid\"},"
                + "\"event_updates\":{\"current_progress\":1,\"max_progress\":4,\"status\":\"Wave 1 of 4\"}}}", "raid-1"));
        LocalNotificationManager.createNotification(activity, "", "", "Ammo", "Your ammo is full", "Ammo", "", "", "", "", "ammo", 3600);
        System.out.println("local notification stored for later: " + NotificationAlarmReceiver.getNotificationJSON(activity));
        settle();

        System.out.println("notifications shown: " + shadowOf(activity.getSystemService(NotificationManager.class)).size());
        System.out.println("server subscriptions: " + server.subscriptions);
        System.out.println("server events: " + server.events);
        System.out.println("server sessions: " + server.sessions);
        server.stop();
    }
}
