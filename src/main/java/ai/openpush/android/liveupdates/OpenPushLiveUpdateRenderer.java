/*
 * Builds the Notification for a validated "progress" payload on the low-importance channel
 * "openpush_live_updates", and returns null for any other template key. build reads text and
 * progress numbers from copies of the payload's attributes and updates, falling back and clamping
 * where values are missing or out of range. The same dismiss broadcast to
 * OpenPushLiveUpdateDismissReceiver is used both as the delete intent and as the unpin action. On
 * API 36 and later it applies ProgressStyle and asks for promotion; earlier platforms get a
 * classic progress bar with BigTextStyle text.
 */
package ai.openpush.android.liveupdates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/** SDK-owned presentation; ProgressStyle and promotion are used only on platforms that understand them. */
@SuppressWarnings("deprecation")
final class OpenPushLiveUpdateRenderer {
    /**
     * Set to true in the notification extras on API 36 and later to request promotion as an
     * ongoing notification.
     */
    static final String EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing";

    private final Context context;
    private final NotificationManager manager;

    OpenPushLiveUpdateRenderer(Context context, NotificationManager manager) {
        this.context = context; this.manager = manager;
    }

    Notification build(OpenPushLiveUpdatePayload payload, int notificationId, int fallbackIcon,
            PendingIntent configuredClickIntent, long timeoutAtMillis) {
        // Null signals that no notification can be built for this template.
        if (!"progress".equals(payload.getKey())) return null;
        ensureChannel();
        JSONObject attributes = payload.getEventAttributes();
        JSONObject updates = payload.getEventUpdates();
        String label = appLabel();
        // The title falls back to the app label and is cut to 200 characters.
        String title = boundedText(attributes.optString("title", label), label, 200);
        // Status precedence: updates.body, then attributes.body, then updates.status. An empty
        // result becomes empty text, and it is cut to 500 characters.
        String status = boundedText(updates.optString("body", attributes.optString("body", updates.optString("status", ""))), "", 500);
        // The maximum is clamped to 1 to 1,000,000 and progress to 0 to that maximum. For example,
        // max_progress 0 becomes 1, current_progress 150 with maximum 100 becomes 100, and 2.6
        // rounds to 3.
        int maximum = boundedInteger(updates.opt("max_progress"), 100, 1, 1_000_000);
        int progress = boundedInteger(updates.opt("current_progress"), 0, 0, maximum);
        // Text is cut to 7 characters; it is used only as ProgressStyle's critical text.
        String shortText = boundedText(updates.optString("short_text", attributes.optString("short_text", "")), "", 7);
        PendingIntent dismissIntent = dismissalIntent(payload.getInstanceId(), notificationId);
        // A caller-supplied click intent takes precedence over launching the app.
        PendingIntent clickIntent = configuredClickIntent != null ? configuredClickIntent : defaultContentIntent(notificationId);

        Notification.Builder builder = newBuilder()
            .setSmallIcon(resolveSmallIcon(fallbackIcon))
            .setContentTitle(title)
            .setContentText(status)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setDeleteIntent(dismissIntent)
            .setContentIntent(clickIntent)
            .addAction(R.drawable.openpush_ic_unpin, context.getString(R.string.openpush_live_update_unpin), dismissIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(timeoutAtMillis);
        // BAKLAVA is API 36, the first level with ProgressStyle and short critical text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            Api36.applyProgressStyle(builder, maximum, progress, shortText);
            Bundle extras = new Bundle();
            extras.putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true);
            builder.addExtras(extras);
        } else builder.setProgress(maximum, progress, false).setStyle(new Notification.BigTextStyle().bigText(status));
        return builder.build();
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder newBuilder() {
        // The channel id must match the one ensureChannel creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return new Notification.Builder(context, "openpush_live_updates");
        // Before channels existed, low priority stands in for the channel's low importance.
        return new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        createChannelIfMissing();
    }

    private void createChannelIfMissing() {
        // An existing channel is left untouched, so any user changes to it persist.
        if (manager.getNotificationChannel("openpush_live_updates") != null) return;
        NotificationChannel channel = new NotificationChannel("openpush_live_updates", "Live updates", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Ongoing, time-sensitive progress updates");
        // The channel is silent, without sound, vibration, lights or badge.
        channel.setSound(null, null); channel.enableVibration(false); channel.enableLights(false);
        channel.setShowBadge(false); channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    private PendingIntent dismissalIntent(String instanceId, int notificationId) {
        Intent intent = new Intent(context, OpenPushLiveUpdateDismissReceiver.class)
            .setAction(OpenPushLiveUpdateDismissReceiver.ACTION_DISMISS)
            .putExtra(OpenPushLiveUpdateDismissReceiver.EXTRA_INSTANCE_ID, instanceId)
            .putExtra(OpenPushLiveUpdateDismissReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id serves as the request code, so each notification gets a distinct
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when that id is reused.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, notificationId, intent, flags);
    }

    private PendingIntent defaultContentIntent(int requestCode) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launcher activity, an empty intent limited to this package is used.
        if (launch == null) launch = new Intent();
        launch.setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, launch, flags);
    }

    private int resolveSmallIcon(int configuredIcon) {
        // Precedence: configured icon, then the application icon, then a platform info icon.
        if (configuredIcon != 0) return configuredIcon;
        int applicationIcon = context.getApplicationInfo().icon;
        return applicationIcon != 0 ? applicationIcon : android.R.drawable.ic_dialog_info;
    }

    private String appLabel() {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // An empty or missing app label falls back to the package name.
        return label == null || label.length() == 0 ? context.getPackageName() : label.toString();
    }

    private static String boundedText(String value, String fallback, int maximum) {
        if (value == null || value.length() == 0) return fallback;
        return value.length() > maximum ? value.substring(0, maximum) : value;
    }

    private static int boundedInteger(Object value, int fallback, int minimum, int maximum) {
        if (!(value instanceof Number number)) return fallback;
        double raw = number.doubleValue();
        if (!Double.isFinite(raw)) return fallback;
        // The value is rounded first and then clamped, so the long result always fits in an int
        // before the cast.
        return (int)Math.max(minimum, Math.min(maximum, Math.round(raw)));
    }

    /**
     * Keeps the API 36 calls in a separate class that is touched only after the version check
     * passes.
     */
    private static final class Api36 {
        static void applyProgressStyle(Notification.Builder builder, int maximum, int progress, String shortText) {
            // Uses one segment spanning the whole maximum, with the bar filled up to progress.
            builder.setStyle(new Notification.ProgressStyle()
                .addProgressSegment(new Notification.ProgressStyle.Segment(maximum))
                .setProgress(progress)
                .setStyledByProgress(true));
            // Critical text is set only when some short text is present.
            if (!shortText.isEmpty()) builder.setShortCriticalText(shortText);
        }
    }
}
