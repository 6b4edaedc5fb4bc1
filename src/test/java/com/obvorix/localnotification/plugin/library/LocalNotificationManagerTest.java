package com.obvorix.localnotification.plugin.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void createNotificationWithoutDelayPostsTheGivenTitleAndText() throws Exception {
        LocalNotificationManager.createNotification(app, "", "", "Ammo", "Refilled", "t", "", "", "", "", "d", 0);
        Notification n = posted(LocalNotificationManager.ID_NOTIFICATION);
        assertEquals("Ammo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Refilled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
