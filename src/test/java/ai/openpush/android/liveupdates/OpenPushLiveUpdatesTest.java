/*
 * Robolectric tests of live-update handling. OpenPushLiveUpdates.handle takes a push data map
 * whose live_notification entry holds a JSON event. It returns whether the event was displayed,
 * stale, ended, dismissed, invalid or not a live update at all. Each test reads per-instance
 * state, the notification id and the dismissed flag, through a new OpenPushLiveUpdateState on the
 * application, and shown() uses that state to find the posted notification.
 */
package ai.openpush.android.liveupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenPushLiveUpdatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    private OpenPushLiveUpdateResult handle(String wire) {
        return OpenPushLiveUpdates.handle(app, Map.of("live_notification", wire), null);
    }

    /**
     * Builds an event for instance match-1 with max progress 10. For example, event("start", 1, 2)
     * gives sequence 1, current_progress 2 and status "Round 2".
     */
    private static String event(String event, int sequence, int progress) {
        return "{\"key\":\"progress\",\"instance_id\":\"match-1\",\"event\":\"" + event + "\",\"sequence\":" + sequence
                + ",\"event_attributes\":{\"title\":\"Match\"},\"event_updates\":{\"current_progress\":" + progress
                + ",\"max_progress\":10,\"status\":\"Round " + progress + "\"}}";
    }

    private Notification shown() {
        return shadowOf(manager).getNotification(new OpenPushLiveUpdateState(app).get("match-1").getNotificationId());
    }

    @Test
    public void startUpdateStaleAndEndFollowTheSequence() {
        assertEquals(OpenPushLiveUpdateResult.DISPLAYED, handle(event("start", 1, 2)));
        Notification n = shown();
        assertEquals(OpenPushLiveUpdates.CHANNEL_ID, n.getChannelId());
        assertEquals("Match", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Round 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification is ongoing, has an Unpin action, and its delete intent targets the
        // dismiss receiver.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Unpin", n.actions[0].title.toString());
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(OpenPushLiveUpdateDismissReceiver.class.getName(), delete.getComponent().getClassName());

        assertEquals(OpenPushLiveUpdateResult.DISPLAYED, handle(event("update", 2, 7)));
        assertEquals(7, shown().extras.getInt(Notification.EXTRA_PROGRESS));
        // Sequences must keep rising: repeating 2 or going back to 1 returns STALE.
        assertEquals(OpenPushLiveUpdateResult.STALE, handle(event("update", 2, 8)));
        assertEquals(OpenPushLiveUpdateResult.STALE, handle(event("update", 1, 8)));

        // The id is captured before end so the cancelled notification can still be looked up
        // afterwards.
        int id = new OpenPushLiveUpdateState(app).get("match-1").getNotificationId();
        assertEquals(OpenPushLiveUpdateResult.ENDED, handle(event("end", 3, 10)));
        assertNull(shadowOf(manager).getNotification(id));
    }

    @Test
    public void unknownInvalidAndUnrelatedMessagesAreRejected() {
        // Each test starts with no stored instance, so an update for match-1 before any start is
        // INVALID.
        assertEquals(OpenPushLiveUpdateResult.INVALID, handle(event("update", 1, 1)));
        // An event with no instance_id and an extra color field is INVALID, and so is one with a
        // fractional sequence.
        assertEquals(OpenPushLiveUpdateResult.INVALID, handle("{\"key\":\"progress\",\"event\":\"start\",\"color\":1}"));
        assertEquals(OpenPushLiveUpdateResult.INVALID, handle("{\"key\":\"progress\",\"event\":\"start\",\"sequence\":1.5}"));
        // A map with no live_notification entry is not a live update, and none of these calls
        // posted a notification.
        assertEquals(OpenPushLiveUpdateResult.NOT_LIVE_UPDATE, OpenPushLiveUpdates.handle(app, Map.of("title", "x"), null));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void dismissingMarksTheInstanceAndCancelsItsNotification() throws Exception {
        handle(event("start", 1, 1));
        int id = new OpenPushLiveUpdateState(app).get("match-1").getNotificationId();
        // Fires the delete intent as the system does when the user clears the notification. Idling
        // runs the receiver.
        shown().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new OpenPushLiveUpdateState(app).get("match-1").isDismissed());
        assertNull(shadowOf(manager).getNotification(id));
        // Later updates to a dismissed instance return DISMISSED.
        assertEquals(OpenPushLiveUpdateResult.DISMISSED, handle(event("update", 2, 2)));
    }

    @Test
    public void sdk35FallsBackToAnOngoingNotificationWithoutPromotion() {
        // On the SDK level these tests run on, the capability is the ongoing-notification
        // fallback, and promotion settings cannot be opened.
        assertEquals(OpenPushLiveUpdates.Capability.FALLBACK_ONGOING, OpenPushLiveUpdates.capability(app));
        assertFalse(OpenPushLiveUpdates.openPromotionSettings(app));
    }
}
