/*
 * Receives Firebase Cloud Messaging callbacks for the app. New tokens are saved to the bridge's
 * shared preferences and forwarded to Unity. Each incoming message is flattened into one JSON
 * object from its data map plus any notification title and body. While the app is visible, that
 * JSON goes to Unity through OpenPushFirebaseBridge; otherwise the service posts a system
 * notification that reopens the app with the data as intent extras.
 */
package com.obvorix.maskgun.openpush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class OpenPushFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "defaultNotifications@MG";

    @Override
    public void onNewToken(final String token) {
        publishToken(this, token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        final JSONObject data = new JSONObject();
        try {
            for (final Map.Entry<String, String> item : message.getData().entrySet())
                data.put(item.getKey(), item.getValue());
            final RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                // Data-map keys take precedence: the notification payload fills title and body
                // only when the data did not supply them.
                if (!data.has("title") && notification.getTitle() != null)
                    data.put("title", notification.getTitle());
                if (!data.has("body") && notification.getBody() != null)
                    data.put("body", notification.getBody());
            }
        }
        catch (final Exception ignored) {
            // A JSON failure drops the message entirely; nothing is forwarded or displayed.
            return;
        }

        // No system notification is posted in the foreground. The payload reaches Unity only if
        // initialize has set the object name.
        if (isAppInForeground())
            OpenPushFirebaseBridge.sendForegroundNotification(data.toString());
        else
            displayNotification(message, data);
    }

    static void publishToken(final Context context, final String token) {
        if (context == null || TextUtils.isEmpty(token))
            return;
        // Saving before forwarding lets a later initialize replay the token even when no Unity
        // object is registered yet.
        context.getSharedPreferences(OpenPushFirebaseBridge.PREFERENCES, 0)
                .edit()
                .putString(OpenPushFirebaseBridge.TOKEN_KEY, token)
                .apply();
        OpenPushFirebaseBridge.sendToken(token);
    }

    private boolean isAppInForeground() {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in this process's importance. FOREGROUND or VISIBLE counts as
        // foreground; anything lower takes the notification path.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    private void displayNotification(final RemoteMessage message, final JSONObject data) {
        String title = value(data, "title");
        // Body precedence is data "alert", then data "body" (which may already hold the merged
        // notification body), then the notification payload. The title falls back to the app
        // label, but with no body nothing is shown.
        String body = value(data, "alert");
        if (TextUtils.isEmpty(body))
            body = value(data, "body");

        final RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            if (TextUtils.isEmpty(title))
                title = notification.getTitle();
            if (TextUtils.isEmpty(body))
                body = notification.getBody();
        }
        if (TextUtils.isEmpty(title))
            title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        if (TextUtils.isEmpty(body))
            return;

        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, and this one must be in place before the builder
            // below refers to CHANNEL_ID.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }

        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null)
            return;
        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the launch activity forward
        // instead of stacking a new one. The data map travels as extras.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (final Map.Entry<String, String> item : message.getData().entrySet())
            launchIntent.putExtra(item.getKey(), item.getValue());

        final String messageId = value(data, "op_message_id");
        // requestCode keys both the PendingIntent and the notification ID. Messages sharing an
        // op_message_id therefore replace each other, while different IDs normally give separate
        // PendingIntents whose extras FLAG_UPDATE_CURRENT does not overwrite. Without an ID, the
        // cast keeps the low 32 bits of the millisecond clock, which can be negative.
        final int requestCode = TextUtils.isEmpty(messageId)
                ? (int) System.currentTimeMillis()
                : messageId.hashCode();
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int iconId = getResources().getIdentifier(
                "ic_stat_openpush_default", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable by that name exists, so the app icon is used
        // instead.
        if (iconId == 0)
            iconId = getApplicationInfo().icon;

        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL);
        manager.notify(requestCode, builder.build());
    }

    private static String value(final JSONObject data, final String key) {
        // The null fallback plus the emptiness check make both missing and empty values come back
        // as null, which every caller treats as absent.
        final String value = data.optString(key, null);
        return TextUtils.isEmpty(value) ? null : value;
    }
}
