/*
 * Robolectric tests that drive the OpenPush user, push-subscription and notification-permission
 * APIs and then read the server object's stored subscription to see the effects. Before each test,
 * start() installs a log collector, starts the server, initializes the SDK for app1 with token
 * tok-u, and waits until the server holds that subscription. After each test, stop() shuts the
 * server and restores the previous log hook. The SDK sends its changes asynchronously, so every
 * check of server state goes through await().
 */
package ai.openpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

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
public class OpenPushUserTest {
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private OpenPushStandInServer server;
    /**
     * Captured when the instance is built, before start() replaces the hook, so stop() can restore
     * it. The hook is global to the SDK, so leaving the collector installed would leak into later
     * tests.
     */
    private final kotlin.jvm.functions.Function1<String, Unit> previousLog = OpenPush.getOnLog();

    @Before
    public void start() throws Exception {
        OpenPush.setOnLog(m -> { log.add(m); return Unit.INSTANCE; });
        server = new OpenPushStandInServer(0, null);
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-u");
        // Tests read subscription() right away, so setup blocks until the first registration
        // arrives. An empty object of length 0 means the server has no record yet.
        await(() -> subscription().length() > 0);
    }

    @After
    public void stop() {
        server.stop();
        OpenPush.setOnLog(previousLog);
    }

    private JSONObject subscription() {
        JSONObject s = server.subscription("app1", "tok-u");
        // Returns an empty object when the server has no record, so polling conditions can call
        // length() or the opt methods without a null check.
        return s == null ? new JSONObject() : s;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and stops early once the condition
        // holds. The final assertTrue checks the condition again, so a timeout fails the test
        // instead of passing quietly.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void tagsReachTheServerAndSurviveARestart() throws Exception {
        OpenPush.User.addTags(Map.of("level", "3", "vip", "yes"));
        OpenPush.User.removeTags(List.of("vip"));
        // The local tags change at once: adding level and vip, then removing vip, leaves only
        // level before any round trip to the server.
        assertEquals(Map.of("level", "3"), OpenPush.User.getTags());
        // Waiting for exactly one server tag shows that the removal of vip also reached the
        // server.
        await(() -> subscription().optJSONObject("tags") != null && subscription().optJSONObject("tags").length() == 1);
        assertEquals("3", subscription().getJSONObject("tags").getString("level"));
        // Initializing again with the same app and token must not reset the tags.
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-u");
        assertEquals(Map.of("level", "3"), OpenPush.User.getTags());
    }

    @Test
    public void aliasesHeldByAnotherSubscriptionAreRefusedAndChannelsChecked() throws Exception {
        OpenPush.User.addAliases(Map.of("player", "p-7"));
        await(() -> "p-7".equals(subscription().optJSONObject("aliases").optString("player")));
        // A second token means a second subscription, so the alias p-7 already held by tok-u is
        // refused for it. The refusal shows up only in the log.
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-other");
        OpenPush.User.addSms("+15551234567");
        // The three-digit number is expected to be rejected locally with a "malformed" log line,
        // while the well-formed number is stored.
        OpenPush.User.addSms("555");
        OpenPush.User.addWhatsApp("+15557654321");
        OpenPush.User.addEmail("a@b.c");
        await(() -> log.contains("alias player refused — another subscription holds it") && log.contains("555 not collected — malformed"));
        await(() -> server.subscription("app1", "tok-other").optJSONArray("emails").length() == 1);
        JSONObject other = server.subscription("app1", "tok-other");
        assertEquals("+15557654321", other.getJSONArray("whatsapp").getString(0));
        assertEquals("+15551234567", other.getJSONArray("sms").getString(0));
        assertEquals("a@b.c", other.getJSONArray("emails").getString(0));
        OpenPush.User.removeSms("+15551234567");
        OpenPush.User.removeAliases(List.of("player"));
        // Only the sms removal is waited for; the alias removal is not checked.
        await(() -> server.subscription("app1", "tok-other").optJSONArray("sms").length() == 0);
        OpenPush.register("player-9");
        await(() -> "player-9".equals(OpenPush.User.getExternalId()));
    }

    @Test
    public void optingOutAndInTellsTheObserversAndTheServer() throws Exception {
        List<PushSubscriptionChange> changes = new CopyOnWriteArrayList<>();
        // A one-element array lets the lambda read a flag the test can flip. The observer is never
        // removed from the SDK, so clearing the flag is what stops it collecting.
        boolean[] active = {true};
        OpenPush.PushSubscription.addChangeObserver(c -> { if (active[0]) changes.add(c); return Unit.INSTANCE; });
        OpenPush.PushSubscription.optOut();
        await(() -> changes.size() == 1);
        assertEquals(-2, subscription().getInt("status"));
        OpenPush.PushSubscription.optIn();
        await(() -> changes.size() == 2);
        // Collection stops before the checks so that a stray later change cannot shift the indexes
        // read below.
        active[0] = false;
        assertEquals(1, subscription().getInt("status"));
        // The second change is the opt-in. Its previous state is therefore opted out, and its
        // current state carries the server's subscription id and tok-u.
        assertFalse(changes.get(1).getPrevious().getOptedIn());
        PushSubscriptionState current = changes.get(1).getCurrent();
        assertTrue(current.getOptedIn());
        assertEquals(subscription().getString("id"), current.getId());
        assertEquals("tok-u", current.getToken());
        assertEquals(current, OpenPush.LivePushSubscription.snapshot());
    }

    @Test
    public void permissionAnswersReachTheObserversAndTheServer() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        boolean[] active = {true};
        OpenPush.Notifications.addPermissionObserver(g -> { if (active[0]) answers.add(g); return Unit.INSTANCE; });
        // The shadow sets whether the system reports notifications as enabled, which is what
        // getPermission reflects.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(OpenPush.Notifications.getPermission());
        assertTrue(OpenPush.Notifications.getCanRequestPermission());
        // onPermissionResult takes a request code and the grant results, as an activity's
        // permission callback does. The server status is then polled until it follows the answer.
        OpenPush.Notifications.onPermissionResult(9110, new int[] {PackageManager.PERMISSION_DENIED});
        await(() -> subscription().optInt("status") == 0);
        shadowOf(manager).setNotificationsEnabled(true);
        OpenPush.Notifications.onPermissionResult(9110, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> subscription().optInt("status") == 1);
        assertFalse(OpenPush.Notifications.getCanRequestPermission());
        shadowOf(manager).setNotificationsEnabled(false);
        // Simulates a return to the foreground after notifications were switched off outside the
        // app. The change must be noticed without any permission result.
        OpenPush.onAppForegrounded();
        await(() -> subscription().optInt("status") == 0);
        active[0] = false;
        // The observer saw three answers in order: the denial, the grant, and the foreground
        // recheck.
        assertEquals(List.of(false, true, false), answers);
    }
}
