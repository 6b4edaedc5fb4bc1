/*
 * Robolectric tests of OpenPushUnityBridge, the string-based surface a Unity game calls. Inputs
 * arrive as JSON text. Results come back as JSON strings in one of three ways: returned directly,
 * passed to an OpenPushUnityCallback whose strings collect in replies, or emitted to the listener
 * as type plus payload, collected in events. start(secret) clears the listener, starts the server
 * with an optional identity secret, initializes with token tok-1 and waits for the subscription
 * before attaching the collecting listener. stop() detaches the listener and stops the server.
 */
package ai.openpush.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.openpush.android.OpenPush;
import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import openpush.server.OpenPushStandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenPushUnityBridgeTest {
    /**
     * Push payload template: %s fills op_message_id, which the tests later read back as
     * message_id.
     */
    private static final String PUSH = "{\"op_message_id\":\"%s\",\"title\":\"Duel\",\"body\":\"Your turn\"}";
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final NotificationManager manager = activity.getSystemService(NotificationManager.class);
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * Each callback reply is appended to replies in the order it arrives.
     */
    private final OpenPushUnityCallback reply = replies::add;
    private OpenPushStandInServer server;

    private void start(String secret) throws Exception {
        // Clears any listener left by an earlier test before the SDK starts emitting.
        OpenPushUnityBridge.setListener(null);
        server = new OpenPushStandInServer(0, secret);
        server.iamFile = Paths.get("stubs/openpush/server/iam.json");
        OpenPushUnityBridge.initialize(activity, "app1", null, server.url(), "unity/2022.3", "tok-1");
        await(() -> server.subscription("app1", "tok-1") != null);
        OpenPushUnityBridge.setListener((type, payload) -> events.add(type + " " + payload));
    }

    @After
    public void stop() {
        OpenPushUnityBridge.setListener(null);
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> of(String type) {
        // Keeps the events of one type and strips the "type " prefix, so an entry "permission
        // {...}" yields "{...}".
        return events.stream().filter(e -> e.startsWith(type + " ")).map(e -> e.substring(type.length() + 1)).collect(Collectors.toList());
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Rethrown unchecked so json() can be used inside lambdas passed to await and to
            // streams.
            throw new IllegalArgumentException(text, e);
        }
    }

    private JSONObject event(String type, String messageId) throws InterruptedException {
        // Waits for an event with this type and message id, then returns the latest event of that
        // type whatever its id. With an empty id, the match is an event that has no message_id.
        await(() -> server.events.stream().anyMatch(e -> e.optString("type").equals(type) && e.optString("message_id").equals(messageId)));
        return server.events.stream().filter(e -> e.optString("type").equals(type)).reduce((a, b) -> b).get();
    }

    @Test
    public void eventsWaitForAListenerAndTheBasicsAnswer() throws Exception {
        OpenPushUnityBridge.setListener(null);
        // With no listener attached, 51 events are emitted. Attaching a listener delivers 50 of
        // them at once, starting with n=1, so the queue keeps at most 50 and drops the oldest.
        for (int i = 0; i < 51; i++) OpenPushUnityBridge.emit("queued", "{\"n\":" + i + "}");
        List<String> early = new CopyOnWriteArrayList<>();
        OpenPushUnityBridge.setListener((type, payload) -> early.add(payload));
        assertEquals(50, early.size());
        assertEquals("{\"n\":1}", early.get(0));

        start(null);
        await(() -> of("registered").contains("{}"));
        // Log lines reach Unity as log events.
        assertTrue(of("log").contains("{\"message\":\"registration status: subscribed\"}"));
        assertTrue(OpenPushUnityBridge.isInitialized());
        // The version string joins the SDK's own version with the one passed to initialize.
        assertEquals("android/1.0.0 unity/2022.3", OpenPushUnityBridge.sdkVersion());
        assertEquals("tok-1", OpenPushUnityBridge.currentToken());
        // setCredential replaces the token, so the tracked event is expected to carry tok-2.
        OpenPushUnityBridge.setCredential("tok-2");
        OpenPushUnityBridge.trackEvent("opened_shop", null);
        await(() -> server.events.stream().anyMatch(e -> e.optString("token").equals("tok-2")));
    }

    @Test
    public void identityCallsReplyWithTheirOutcome() throws Exception {
        start("s3cret");
        OpenPushUnityBridge.register("p1", null);
        // With a secret set, registering p1 without an identity token emits
        // identity_verification_required.
        await(() -> of("identity_verification_required").contains("{\"external_id\":\"p1\"}"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes(), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Builds the token the server accepts: the lowercase hex HMAC-SHA256 of the external id,
        // keyed with the server's secret.
        for (byte b : mac.doFinal("p1".getBytes())) hex.append(String.format("%02x", b));
        OpenPushUnityBridge.login("p1", "forged", reply);
        OpenPushUnityBridge.login("p1", hex.toString(), reply);
        // Both logins reply. The asserts below expect the forged login's reply first.
        await(() -> replies.size() == 2);
        assertFalse(json(replies.get(0)).getBoolean("success"));
        assertEquals("identity token does not match p1", json(replies.get(0)).getString("identity_rejected_note"));
        // The success reply is compared as exact text, so its key order and explicit nulls are
        // fixed.
        assertEquals("{\"success\":true,\"identity_rejected_note\":null,\"error\":null}", replies.get(1));
        OpenPushUnityBridge.addTags("{\"rank\":\"silver\"}");
        await(() -> server.subscription("app1", "tok-1").toString().contains("\"rank\":\"silver\""));
        // With the server stopped, logout still replies, and its error is not null.
        server.stop();
        OpenPushUnityBridge.logout(reply);
        await(() -> replies.size() == 3);
        assertFalse(json(replies.get(2)).isNull("error"));
    }

    @Test
    public void receiptsAndEventsReachTheServer() throws Exception {
        start(null);
        OpenPushUnityBridge.receipt("m1", "opened", reply);
        OpenPushUnityBridge.trackEvent("level_up", "{\"level\":3,\"reward\":{\"coins\":10,\"items\":[\"mask\"]}}");
        event("opened", "m1");
        // A successful receipt replies with an empty JSON object.
        await(() -> replies.equals(List.of("{}")));
        // Nested objects and arrays in the properties reach the server unchanged.
        JSONObject properties = event("event", "").getJSONObject("properties");
        assertEquals(10, properties.getJSONObject("reward").getInt("coins"));
        assertEquals("mask", properties.getJSONObject("reward").getJSONArray("items").getString(0));
    }

    @Test
    public void theUserIsChangedWithJsonText() throws Exception {
        start(null);
        // Tag values become strings. The entry with a null value is not kept, the broken JSON adds
        // nothing, and vip is removed, which leaves only level as "3".
        OpenPushUnityBridge.addTags("{\"level\":3,\"vip\":true,\"gone\":null}");
        OpenPushUnityBridge.addTags("{\"broken\":");
        OpenPushUnityBridge.removeTags("[\"vip\"]");
        assertEquals("{\"level\":\"3\"}", OpenPushUnityBridge.getTags());
        OpenPushUnityBridge.addAliases("{\"player\":\"p-9\"}");
        OpenPushUnityBridge.addSms("+15550001111");
        OpenPushUnityBridge.addWhatsApp("+15550002222");
        OpenPushUnityBridge.addEmail("ana@example.com");
        // With no secret, an empty identity token still sets the external id, which is readable at
        // once.
        OpenPushUnityBridge.register("p9", "");
        assertEquals("p9", OpenPushUnityBridge.externalId());
        await(() -> "p9".equals(server.subscription("app1", "tok-1").optString("external_id"))
                && server.subscription("app1", "tok-1").optJSONArray("emails").length() == 1);
        JSONObject held = server.subscription("app1", "tok-1");
        assertEquals("p-9", held.getJSONObject("aliases").getString("player"));
        assertEquals("+15550001111", held.getJSONArray("sms").getString(0));
        assertEquals("+15550002222", held.getJSONArray("whatsapp").getString(0));
        assertEquals("{\"level\":\"3\"}", held.getJSONObject("tags").toString());
    }

    @Test
    public void aPhoneIsVerifiedThroughTheBridge() throws Exception {
        start(null);
        // verifyStart replies with the verification in snake_case fields and with a lowercase
        // channel.
        OpenPushUnityBridge.verifyStart("phone", "+15551234567", "whatsapp", reply);
        await(() -> replies.size() == 1);
        JSONObject started = json(replies.get(0)).getJSONObject("verification");
        assertEquals("+1******4567", started.getString("masked_number"));
        assertEquals("whatsapp", started.getString("channel"));
        String line = server.log.stream().filter(l -> l.startsWith("verification ")).findFirst().get();
        // The code is the last six characters of the server's first verification log line.
        OpenPushUnityBridge.verifyCheck(started.getString("id"), line.substring(line.length() - 6), reply);
        await(() -> replies.size() == 2);
        assertEquals("approved", json(replies.get(1)).getJSONObject("verification").getString("status"));
        OpenPushUnityBridge.verifyResend("no-such-id", "sms", reply);
        // The reply is read without waiting, so an unknown id fails at once, with the code
        // refused.
        assertEquals("refused", json(replies.get(2)).getJSONObject("error").getString("code"));
        // verifyCode maps an error name to the bridge's lowercase code, for example NO_CREDIT to
        // credit.
        assertEquals("credit", OpenPushUnityJson.verifyCode("NO_CREDIT"));
    }

    @Test
    public void subscriptionAndPermissionFollowTheAnswers() throws Exception {
        start(null);
        shadowOf(manager).setNotificationsEnabled(false);
        JSONObject unanswered = json(OpenPushUnityBridge.subscription());
        assertEquals("tok-1", unanswered.getString("token"));
        // With notifications off and no answer yet, the status is -18. After a denial while a
        // rationale is shown it is -19. Once the rationale is off, the status key is absent and
        // canRequestPermission is false.
        assertEquals(-18, unanswered.getInt("status"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        OpenPushUnityBridge.onPermissionResult(false);
        assertEquals(List.of("{\"granted\":false}"), of("permission"));
        assertEquals(-19, json(OpenPushUnityBridge.subscription()).getInt("status"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        assertFalse(OpenPushUnityBridge.canRequestPermission());
        assertFalse(json(OpenPushUnityBridge.subscription()).has("status"));

        OpenPushUnityBridge.optOut();
        // Polls for a push_subscription change whose current state is opted out.
        await(() -> of("push_subscription").stream().anyMatch(c -> !json(c).optJSONObject("current").optBoolean("opted_in")));
        OpenPushUnityBridge.openNotificationSettings(activity);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aPermissionSwitchedOffInTheSettingsIsHeardOnForeground() throws Exception {
        start(null);
        shadowOf(manager).setNotificationsEnabled(false);
        // The foreground recheck emits a permission event at once, and the server status is polled
        // until it reaches 0.
        OpenPushUnityBridge.onAppForegrounded();
        assertEquals(List.of("{\"granted\":false}"), of("permission"));
        await(() -> server.subscription("app1", "tok-1").optInt("status") == 0);
    }

    @Test
    public void unityDecidesForegroundNotificationsOffTheMainThread() throws Exception {
        start(null);
        // This listener answers foreground events inside the emit call: show completes with true,
        // hide with false, and late is never completed.
        OpenPushUnityBridge.setListener((type, payload) -> {
            events.add(type + " " + payload);
            JSONObject push = json(payload);
            if (type.equals("foreground") && !push.isNull("completion_id") && !push.optString("message_id").equals("late")) {
                OpenPushUnityBridge.foregroundCompletion().complete(push.optString("completion_id"), push.optString("message_id").equals("show"));
            }
        });
        // The messages come from a background thread, where foreground events carry a completion
        // id. The uncompleted late message is expected to end without a notification.
        Thread raised = new Thread(() -> {
            for (String id : List.of("show", "hide", "late")) {
                OpenPush.Notifications.processForegroundMessage(OpenPushUnityJson.stringMap(String.format(PUSH, id)));
            }
        });
        raised.start();
        raised.join();
        assertEquals(3, of("foreground").size());
        // The tests look notifications up by the hashCode of the message id.
        assertNotNull(shadowOf(manager).getNotification("show".hashCode()));
        assertNull(shadowOf(manager).getNotification("hide".hashCode()));
        assertNull(shadowOf(manager).getNotification("late".hashCode()));

        OpenPush.Notifications.processForegroundMessage(OpenPushUnityJson.stringMap(String.format(PUSH, "main")));
        // On the main thread the foreground event carries a null completion_id.
        assertTrue(json(of("foreground").get(3)).isNull("completion_id"));
        OpenPushUnityBridge.processForeground(String.format(PUSH, "unity"));
        // processForeground adds no foreground event, yet it still posts the notification.
        assertEquals(4, of("foreground").size());
        assertNotNull(shadowOf(manager).getNotification("unity".hashCode()));
    }

    @Test
    public void unityHandsInClicksAndBackgroundMessages() throws Exception {
        start(null);
        OpenPushUnityBridge.processClick(String.format(PUSH, "uc1"));
        assertEquals("uc1", json(of("click").get(0)).getString("message_id"));
        // beginReceived returns true and emits a background event. finishReceived and
        // processDisplayed then lead to received and displayed receipts on the server.
        assertTrue(OpenPushUnityBridge.beginReceived(String.format(PUSH, "ub1")));
        assertEquals("ub1", json(of("background").get(0)).getString("message_id"));
        OpenPushUnityBridge.finishReceived(String.format(PUSH, "ub1"), true);
        OpenPushUnityBridge.processDisplayed(String.format(PUSH, "ub1"));
        event("received", "ub1");
        event("displayed", "ub1");
        OpenPushUnityBridge.processForeground(String.format(PUSH, "ur1"));
        OpenPushUnityBridge.processForeground(String.format(PUSH, "ur2"));
        // remove cancels one of the two shown notifications by message id, and clearAll cancels
        // the other.
        OpenPushUnityBridge.remove("ur1");
        assertEquals(1, shadowOf(manager).size());
        OpenPushUnityBridge.clearAll();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void inAppMessagesAreDrivenFromUnity() throws Exception {
        start(null);
        OpenPushUnityBridge.setPaused(true);
        assertTrue(OpenPushUnityBridge.isPaused());
        OpenPushUnityBridge.fetch();
        await(() -> server.log.stream().anyMatch(l -> l.startsWith("GET /v1/iam")));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, the fetch completes without showing any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        OpenPushUnityBridge.setPaused(false);
        await(() -> of("iam_lifecycle").size() == 2);
        assertEquals("{\"message_id\":\"welcome\",\"phase\":\"did_display\"}", of("iam_lifecycle").get(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"message_id\":\"welcome\",\"action_id\":null,\"url\":null,\"url_target\":null,\"close\":true,"
                + "\"first_click\":true,\"kind\":\"close\"}", of("iam_click").get(0));
        OpenPushUnityBridge.addTriggers("{\"level\":3}");
        OpenPushUnityBridge.removeTriggers("[\"level\"]");
        OpenPushUnityBridge.addTriggers("{\"level\":3}");
        OpenPushUnityBridge.clearTriggers();
        // Only this last addTriggers leaves level 3 set when the looper runs, and that shows
        // level3.
        OpenPushUnityBridge.addTriggers("{\"level\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(of("iam_lifecycle").contains("{\"message_id\":\"level3\",\"phase\":\"did_display\"}"));
    }

    @Test
    public void liveUpdatesAnswerWithTheResultName() throws Exception {
        start(null);
        String start = "{\"live_notification\":{\"key\":\"progress\",\"instance_id\":\"race\",\"event\":\"%s\",\"sequence\":%d,"
                + "\"event_attributes\":{\"title\":\"Race\"},\"event_updates\":{\"current_progress\":1,\"max_progress\":3}}}";
        // The bridge returns the result's enum name. An empty or null message id is accepted.
        assertEquals("DISPLAYED", OpenPushUnityBridge.handleLiveUpdate(activity, String.format(start, "start", 1), "m1"));
        assertEquals("STALE", OpenPushUnityBridge.handleLiveUpdate(activity, String.format(start, "update", 1), ""));
        assertEquals("ENDED", OpenPushUnityBridge.handleLiveUpdate(activity, String.format(start, "end", 2), null));
        // A live_notification holding text that does not parse as JSON is INVALID.
        assertEquals("INVALID", OpenPushUnityBridge.handleLiveUpdate(activity, "{\"live_notification\":\"{\"}", null));
        assertEquals("NOT_LIVE_UPDATE", OpenPushUnityBridge.handleLiveUpdate(activity, "{\"title\":\"x\"}", null));
        // A null context gives UNSUPPORTED.
        assertEquals("UNSUPPORTED", OpenPushUnityBridge.handleLiveUpdate(null, "{}", null));
        assertEquals("FALLBACK_ONGOING", OpenPushUnityBridge.liveUpdateCapability(activity));
        assertFalse(OpenPushUnityBridge.openPromotionSettings(activity));
    }
}
