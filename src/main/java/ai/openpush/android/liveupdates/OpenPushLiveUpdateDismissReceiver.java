/*
 * Handles the dismiss broadcast that the renderer attaches to a live update notification, both as
 * its delete intent and as its unpin action. It looks up the stored record for the carried
 * instance id, marks that instance dismissed and cancels the notification.
 */
package ai.openpush.android.liveupdates;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles user- and system-initiated removal of a live update notification. */
public final class OpenPushLiveUpdateDismissReceiver extends BroadcastReceiver {
    public static final String ACTION_DISMISS = "ai.openpush.android.liveupdates.action.DISMISS";
    public static final String EXTRA_INSTANCE_ID = "ai.openpush.android.liveupdates.extra.INSTANCE_ID";
    public static final String EXTRA_NOTIFICATION_ID = "ai.openpush.android.liveupdates.extra.NOTIFICATION_ID";

    @Override public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, so only intents built with ACTION_DISMISS
        // reach the state store.
        if (context == null || intent == null || !ACTION_DISMISS.equals(intent.getAction())) return;
        String instanceId = intent.getStringExtra(EXTRA_INSTANCE_ID);
        if (instanceId == null || instanceId.length() == 0) return;

        OpenPushLiveUpdateState state = new OpenPushLiveUpdateState(context);
        OpenPushLiveUpdateState.Record record = state.get(instanceId);
        // An instance with no stored record is left alone and nothing is cancelled.
        if (record == null) return;
        state.markDismissed(instanceId);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The cancelled id comes from the stored record, not from the EXTRA_NOTIFICATION_ID extra
        // on the intent.
        if (manager != null) manager.cancel(record.getNotificationId());
    }
}
