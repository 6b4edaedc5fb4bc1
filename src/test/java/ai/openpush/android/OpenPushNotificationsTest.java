/*
 * Robolectric tests that feed data maps into OpenPush.Notifications and check the outcome in two
 * places: the shadow NotificationManager and the receipt events that a local test server records.
 * Each test starts a fresh server and initializes the SDK with app1 and the token tok before it
 * runs. Receipts travel on background work, so await polls for them, and listeners stay registered
 * on the SDK after a test ends.
 */
package ai.openpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import openpush.server.OpenPushStandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPushNotificationsTest {
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final NotificationManager manager = activity.getSystemService(NotificationManager.class);
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private OpenPushStandInServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; null is the identity secret, which OpenPushTest
        // sets only when it tests verification.
        server = new OpenPushStandInServer(0, null);
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about five seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private List<String> receipts(String messageId) {
        List<String> types = new java.util.ArrayList<>();
        // Only events whose message_id equals the given id count; their types come back in the
        // order the server stored them.
        for (JSONObject e : server.events) if (messageId.equals(e.optString("message_id"))) types.add(e.optString("type"));
        return types;
    }

    private static Map<String, String> push(String id) {
        Map<String, String> data = new HashMap<>();
        data.put("op_message_id", id);
        data.put("title", "Title " + id);
        data.put("body", "Body");
        // The deep_link is the address a click opens, even when the push carries an action URL.
        data.put("deep_link", "https://example.com/arena");
        return data;
    }

    @Test
    public void foregroundMessagesArePostedUnlessAListenerPreventsIt() throws Exception {
        List<ForegroundEvent> seen = new CopyOnWriteArrayList<>();
        boolean[] prevent = {false};
        // The SDK's listeners outlive a test, so this one stands down when the test ends.
        boolean[] active = {true};
        OpenPush.Notifications.addForegroundLifecycleListener(e -> {
            if (!active[0]) return Unit.INSTANCE;
            seen.add(e);
            if (prevent[0]) e.preventDefault();
            return Unit.INSTANCE;
        });
        Map<String, String> data = push("f1");
        // A six-digit accent has no alpha, so it is made opaque: 00FF00 becomes 0xFF00FF00, as
        // asserted below.
        data.put("op_android_accent", "00FF00");
        data.put("op_android_group", "match");
        // An icon name the app lacks falls back to the application icon.
        data.put("op_android_small_icon", "no_such_icon");
        data.put("op_actions", "[{\"id\":\"a\",\"label\":\"Join\"},{\"id\":\"b\",\"label\":\"Later\"}]");
        OpenPush.Notifications.processForegroundMessage(data);
        ForegroundEvent event = seen.get(0);
        assertEquals("f1", event.getMessageId());
        assertEquals("Title f1", event.getNotification().getTitle());
        // Notification ids are the message id's hashCode, which remove takes as well.
        Notification n = shadowOf(manager).getNotification("f1".hashCode());
        assertEquals(OpenPush.Notifications.DEFAULT_CHANNEL, n.getChannelId());
        assertTrue(manager.getNotificationChannel(OpenPush.Notifications.DEFAULT_CHANNEL) != null);
        assertEquals("Title f1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0xFF00FF00, n.color);
        assertEquals("match", n.getGroup());
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals("Later", n.actions[1].title.toString());
        // The content intent relaunches the Unity activity with the message id as an extra.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("f1", open.getStringExtra("op_message_id"));
        await(() -> receipts("f1").contains("displayed"));

        // From here the listener prevents the default: nothing is posted and, after a fixed 200 ms
        // because an absence cannot be polled, no receipt has been sent.
        prevent[0] = true;
        OpenPush.Notifications.processForegroundMessage(push("f2"));
        assertNull(shadowOf(manager).getNotification("f2".hashCode()));
        Thread.sleep(200);
        assertTrue(receipts("f2").isEmpty());
        active[0] = false;
    }

    @Test
    public void receivedMessagesAreCountedOnceAndReportedWhenHandled() throws Exception {
        OpenPush.Notifications.addBackgroundMessageListener(e -> { events.add(e); return Unit.INSTANCE; });
        // beginReceived is true only the first time an SDK message is seen: the repeat and the map
        // without op_message_id return false, and the listener fires once.
        assertTrue(OpenPush.Notifications.beginReceived(push("b1")));
        assertFalse(OpenPush.Notifications.beginReceived(push("b1")));
        assertFalse(OpenPush.Notifications.beginReceived(Map.of("title", "not ours")));
        assertEquals("b1", ((BackgroundMessageEvent) events.get(0)).getMessageId());
        assertEquals(1, events.size());
        // b2 never yields a receipt; b1 finished twice still gives one received, and
        // processDisplayed adds displayed, so two receipts in all.
        OpenPush.Notifications.finishReceived(push("b2"), false);
        OpenPush.Notifications.finishReceived(push("b1"), true);
        OpenPush.Notifications.finishReceived(push("b1"), true);
        OpenPush.Notifications.processDisplayed(push("b1"));
        await(() -> receipts("b1").size() == 2);
        // Each receipt is sent by its own drain, so they may reach the server in either order.
        assertEquals(java.util.Set.of("received", "displayed"), new java.util.HashSet<>(receipts("b1")));
        assertTrue(receipts("b2").isEmpty());
    }

    @Test
    public void aClickSendsOpenedOpensTheLinkAndTellsTheListeners() throws Exception {
        OpenPush.Notifications.addClickListener(e -> { events.add(e); return Unit.INSTANCE; });
        Map<String, String> data = push("c1");
        data.put("op_action_id", "join");
        data.put("op_action_url", "https://example.com/join");
        // The event carries the action id and URL, yet the started VIEW intent holds the
        // deep_link, and launchUrlOpened reports that it was opened.
        OpenPush.Notifications.processClick(data);
        ClickEvent click = (ClickEvent) events.get(0);
        assertEquals("c1", click.getMessageId());
        assertEquals("join", click.getActionId());
        assertEquals("https://example.com/join", click.getActionUrl());
        assertTrue(click.getLaunchUrlOpened());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/arena", view.getDataString());
        await(() -> receipts("c1").contains("opened"));
    }

    @Test
    public void removeAndClearAllCancelPostedNotifications() {
        OpenPush.Notifications.processForegroundMessage(push("r1"));
        OpenPush.Notifications.processForegroundMessage(push("r2"));
        // remove takes the posted id, the hashCode; only r2 stays, and clearAll then cancels it.
        OpenPush.Notifications.remove("r1".hashCode());
        assertNull(shadowOf(manager).getNotification("r1".hashCode()));
        assertEquals(1, shadowOf(manager).size());
        OpenPush.Notifications.clearAll();
        assertEquals(0, shadowOf(manager).size());
    }
}
