/*
 * End-to-end Robolectric tests of OpenPush against a local test server: registration, failure
 * reports, identity verification, receipts, events and sessions. Before each test listen swaps the
 * SDK's log and registration hooks for recorders that add prefixed strings to seen; afterwards
 * stop restores the saved hooks and stops the server. start creates a server, initializes the SDK
 * and waits until registration succeeds or verification is asked for.
 */
package ai.openpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
public class OpenPushTest {
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private OpenPushStandInServer server;
    /** The hooks that were set before, such as the Unity bridge's, come back after each test. */
    private final kotlin.jvm.functions.Function1<String, Unit> log = OpenPush.getOnLog(), failed = OpenPush.getOnRegistrationFailed(),
            verify = OpenPush.getOnIdentityVerificationRequired();
    private final kotlin.jvm.functions.Function0<Unit> registered = OpenPush.getOnRegistered();

    @Before
    public void listen() {
        // Prefixes such as log: and failed: let awaits match a kind of event with startsWith.
        OpenPush.setOnLog(m -> { seen.add("log:" + m); return Unit.INSTANCE; });
        OpenPush.setOnRegistered(() -> { seen.add("registered"); return Unit.INSTANCE; });
        OpenPush.setOnRegistrationFailed(m -> { seen.add("failed:" + m); return Unit.INSTANCE; });
        OpenPush.setOnIdentityVerificationRequired(id -> { seen.add("verify:" + id); return Unit.INSTANCE; });
    }

    @After
    public void stop() {
        // server stays null if a test fails before creating one.
        if (server != null) server.stop();
        OpenPush.setOnLog(log);
        OpenPush.setOnRegistered(registered);
        OpenPush.setOnRegistrationFailed(failed);
        OpenPush.setOnIdentityVerificationRequired(verify);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private void start(String secret, String token) throws Exception {
        server = new OpenPushStandInServer(0, secret);
        OpenPush.initialize(activity, "app1", "group", server.url(), () -> token);
        // Either a registration or a verification request ends the wait.
        await(() -> seen.contains("registered") || seen.stream().anyMatch(s -> s.startsWith("verify:")));
    }

    private static String hmac(String secret, String text) throws Exception {
        // Lowercase hex of HMAC-SHA256 over text keyed with secret; login accepts this value when
        // it is keyed with the secret the server was created with.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void initializeRegistersTheTokenWithTheServer() throws Exception {
        // Set before start so the reported SDK version includes the wrapper.
        OpenPush.setSdkWrapper("unity/2.0");
        start(null, "tok-1");
        assertTrue(OpenPush.isInitialized());
        assertEquals("tok-1", OpenPush.getCurrentToken());
        assertTrue(OpenPush.getSdkVersion().contains("unity/2.0"));
        // The server keeps the subscription under app and token, and a fresh registration has
        // status 1.
        assertEquals(1, server.subscription("app1", "tok-1").getInt("status"));
    }

    @Test
    public void aServerThatFailsOrIsGoneReportsTheRegistrationFailure() throws Exception {
        // The URL of a stopped server refuses connections, so registration fails with no answer;
        // the second case gets a 404 from a wrong path.
        server = new OpenPushStandInServer(0, null);
        String url = server.url();
        server.stop();
        OpenPush.initialize(activity, "app1", null, url, () -> "tok-2");
        await(() -> seen.stream().anyMatch(s -> s.startsWith("failed:")));
        seen.clear();
        server = new OpenPushStandInServer(0, null);
        OpenPush.initialize(activity, "app1", null, server.url() + "/missing", () -> "tok-2");
        await(() -> seen.contains("failed:registration failed (404)"));
    }

    @Test
    public void aCorruptReceiptJournalIsReportedNotThrown() throws Exception {
        // An unreadable receipt journal, written before initialize, is logged and ignored.
        activity.getSharedPreferences("ai.openpush.android", 0).edit().putString("openpush.receipts", "{").commit();
        start(null, "tok-6");
        assertTrue(seen.contains("log:stored receipts ignored — invalid JSON"));
    }

    @Test
    public void identityIsVerifiedWithTheServersSecret() throws Exception {
        start("s3cret", "tok-3");
        // The server has a secret, so registering an external id makes the SDK ask for
        // verification of that id.
        OpenPush.register("player-1", "p@example.com");
        await(() -> seen.contains("verify:player-1"));
        List<IdentityResult> results = new CopyOnWriteArrayList<>();
        // The wrong hash is rejected and the HMAC accepted; the assertions expect results in call
        // order, and the server then holds the external id and email.
        OpenPush.login("player-1", "wrong", r -> { results.add(r); return Unit.INSTANCE; });
        OpenPush.login("player-1", hmac("s3cret", "player-1"), r -> { results.add(r); return Unit.INSTANCE; });
        await(() -> results.size() == 2);
        assertTrue(results.get(0) instanceof IdentityResult.IdentityRejected);
        assertEquals(IdentityResult.Success.INSTANCE, results.get(1));
        JSONObject subscription = server.subscription("app1", "tok-3");
        assertEquals("player-1", subscription.getString("external_id"));
        assertEquals("p@example.com", subscription.getString("email"));
        // Logout clears external_id on the server.
        OpenPush.logout(r -> { results.add(r); return Unit.INSTANCE; });
        await(() -> results.size() == 3);
        assertEquals(IdentityResult.Success.INSTANCE, results.get(2));
        assertTrue(server.subscription("app1", "tok-3").isNull("external_id"));
    }

    @Test
    public void aReceiptMadeBeforeTheTokenIsKnownIsStagedAndSentLater() throws Exception {
        server = new OpenPushStandInServer(0, null);
        // A one-element array lets the supplier see a token set later; it is null at first, so the
        // receipt is staged as pending work.
        String[] token = {null};
        OpenPush.initialize(activity, "app1", null, server.url(), () -> token[0]);
        OpenPush.receipt("m0", "received", () -> Unit.INSTANCE);
        assertTrue(OpenPush.hasPendingWork());
        token[0] = "tok-7";
        // With the token now known, drainAll sends the staged receipt under tok-7.
        OpenPush.drainAll();
        // initialize's own drain may hold the batch at this moment; either one sends it
        await(() -> !OpenPush.hasPendingWork() && !server.events.isEmpty());
        assertEquals("m0", server.events.get(0).getString("message_id"));
        assertEquals("tok-7", server.events.get(0).getString("token"));
    }

    @Test
    public void receiptsAreSentOnceAndKeptWhileTheServerIsDown() throws Exception {
        start(null, "tok-4");
        List<String> done = new CopyOnWriteArrayList<>();
        // The same type and message twice: both callbacks run but the server gets one event.
        OpenPush.receipt("m1", "opened", () -> { done.add("m1"); return Unit.INSTANCE; });
        OpenPush.receipt("m1", "opened", () -> { done.add("m1"); return Unit.INSTANCE; });
        await(() -> done.size() == 2);
        assertEquals(1, server.events.size());
        JSONObject event = server.events.get(0);
        assertEquals("opened", event.getString("type"));
        assertEquals("m1", event.getString("message_id"));
        assertEquals("tok-4", event.getString("token"));

        // With the server gone the callback still runs and the receipt stays pending.
        server.stop();
        OpenPush.receipt("m2", "received", () -> { done.add("m2"); return Unit.INSTANCE; });
        await(() -> done.contains("m2"));
        assertTrue(OpenPush.hasPendingWork());
        server = new OpenPushStandInServer(0, null);
        // Initializing against a new server drains what was kept, after which drainAll returns
        // true; the new server's event list starts empty, so its first event is m2.
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-4");
        await(() -> !OpenPush.hasPendingWork());
        assertTrue(OpenPush.drainAll());
        assertEquals("m2", server.events.get(0).getString("message_id"));
    }

    @Test
    public void eventsSessionsAndAClearedToken() throws Exception {
        start(null, "tok-5");
        // Nested maps in properties arrive as nested JSON objects.
        OpenPush.trackEvent("level_up", Map.of("level", 3, "gear", Map.of("mask", "gold")), null);
        // A foreground start sends a session carrying the current token.
        OpenPush.onAppForegrounded();
        await(() -> !server.events.isEmpty() && !server.sessions.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("level_up", event.getString("name"));
        assertEquals("gold", event.getJSONObject("properties").getJSONObject("gear").getString("mask"));
        assertEquals("tok-5", server.sessions.get(0).getString("token"));

        // clearToken drops the local token at once; the server's status becomes -2, which is
        // logged as unsubscribed.
        OpenPush.clearToken();
        assertNull(OpenPush.getCurrentToken());
        await(() -> server.subscription("app1", "tok-5").optInt("status") == -2);
        await(() -> seen.contains("log:registration status: unsubscribed"));
    }
}
