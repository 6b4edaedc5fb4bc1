/*
 * Tests LocalNotificationManager together with its two receivers under Robolectric. Immediate
 * notifications go to the shadow NotificationManager under one fixed ID. Delayed ones go to the
 * shadow AlarmManager and to a JSON list that NotificationAlarmReceiver keeps. Texts kept for
 * grouping are read back through NotificationDeleteReceiver. The notify helper fixes every
 * argument except text, data and delay, so title and extras stay the same across tests.
 */
package com.obvorix.localnotification.plugin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    /**
     * Robolectric gives each test a fresh Application, so these shadows start with no
     * notifications and no alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void forgetTheLastTestsAlarmManager() throws Exception {
        // The receiver keeps the AlarmManager of the first application it saw; each test has its own.
        Field cached = NotificationAlarmReceiver.class.getDeclaredField("alarmManager");
        // Field.set with a null instance works only because the field is static.
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private void notify(String text, String data, long delay) throws Exception {
        // The fourth argument is the title, the fifth the text, the eleventh the data handed back
        // on launch and the last the delay in seconds. A delay of 60 makes a trigger at least
        // 60_000 ms ahead, as one test checks.
        LocalNotificationManager.createNotification(app, "", "", "Ammo", text, "t", "", "", "", "", data, delay);
    }

    private Notification posted() {
        // Every post uses the same ID, so this returns the latest notification or null when none
        // was posted.
        return shadowOf(manager).getNotification(LocalNotificationManager.ID_NOTIFICATION);
    }

    @Test
    public void createNotificationWithoutDelayPostsTheGivenTitleAndText() throws Exception {
        notify("Refilled", "d1", 0);
        Notification n = posted();
        assertEquals("Ammo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Refilled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Refilled", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The summary "Mask Gun" appears although no argument carries it, so it comes from the
        // manager itself.
        assertEquals("Mask Gun", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("d1", open.getStringExtra("Notification_Data"));
        assertEquals(NotificationDeleteReceiver.class.getName(),
                shadowOf(n.deleteIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aSecondTextGroupsBothInOneInboxNotification() throws Exception {
        notify("first", "", 0);
        notify("second", "", 0);
        // The second post replaces the first under the same ID. Two stored texts give the title
        // "Mask Gun", the text "2 new messages" and one inbox line per text, in the order they
        // were sent.
        assertEquals(1, shadowOf(manager).size());
        Notification n = posted();
        assertEquals("Mask Gun", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("first", lines[0].toString());
        assertEquals("second", lines[1].toString());
    }

    @Test
    public void aLongDelaySchedulesAnAlarmWhoseBroadcastPostsAndForgetsTheEntry() throws Exception {
        long before = System.currentTimeMillis();
        notify("later", "d2", 60);
        assertNull(posted());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The stored entry's id doubles as the trigger time in milliseconds.
        long id = NotificationAlarmReceiver.getNotificationJSON(app).getJSONObject(0).getLong("id");
        assertEquals(id, alarm.getTriggerAtMs());
        assertTrue(id >= before + 60_000);
        // Sending the alarm's PendingIntent delivers the broadcast, and idling the looper runs the
        // receiver. It must post the text and then drop the entry from the stored list.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("later", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, NotificationAlarmReceiver.getNotificationJSON(app).length());
    }

    @Test
    public void notificationDataIsHandedOnceAndNotToALaunchFromHistory() throws Exception {
        notify("x", "payload", 0);
        Intent launch = shadowOf(posted().contentIntent).getSavedIntent();
        UnityPlayerActivity history = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(launch).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).create().get();
        assertNull(LocalNotificationManager.getNotificationData(history));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, new Intent(launch)).create().get();
        assertEquals("payload", LocalNotificationManager.getNotificationData(activity));
        // The data is handed out once per activity: the second read gives null, and a later
        // notification does not give this activity new data.
        assertNull(LocalNotificationManager.getNotificationData(activity));
        notify("y", "other", 0);
        assertNull(LocalNotificationManager.getNotificationData(activity));
    }

    @Test
    public void unreadableStoredListsAreStartedAgain() throws Exception {
        // Both stored lists are filled with text that is not JSON; the manager must start over, so
        // one immediate and one delayed post leave the immediate text shown and exactly one alarm
        // entry.
        app.getSharedPreferences("NINJUMP_NOTIFICATION_PREFS", 0).edit().putString("NJDASH_NOTIFICATIONS", "corrupt")
                .putString("NJDASH_LOCAL_NOTIFICATIONS", "corrupt").commit();
        notify("now", "", 0);
        notify("later", "", 60);
        assertEquals("now", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, NotificationAlarmReceiver.getNotificationJSON(app).length());
    }

    @Test
    public void clearingRemovesPostedNotificationsStoredTextsAndAlarms() throws Exception {
        notify("a", "", 0);
        // Clearing the drawer removes posted notifications and stored texts; clearAllNotifications
        // below must also cancel the alarms and empty the alarm list.
        LocalNotificationManager.clearAllNotificationsFromDrawer(app);
        assertEquals(0, shadowOf(manager).size());
        assertNull(NotificationDeleteReceiver.getAllNotifications(app));

        notify("b", "", 0);
        notify("c", "", 120);
        LocalNotificationManager.clearAllNotifications(app);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, NotificationAlarmReceiver.getNotificationJSON(app).length());
    }

    @Test
    public void swipingANotificationAwayClearsTheStoredTexts() throws Exception {
        notify("a", "", 0);
        // The delete intent is what Android sends when the user swipes the notification away.
        posted().deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NotificationDeleteReceiver.getAllNotifications(app));
    }

    @Test
    public void foregroundStateFollowsStartAndPause() {
        // The foreground flag is static and is set only by these two calls.
        LocalNotificationManager.setAppStarted();
        assertTrue(LocalNotificationManager.IsApplicationInForeground());
        LocalNotificationManager.setAppPaused();
        assertFalse(LocalNotificationManager.IsApplicationInForeground());
    }
}
