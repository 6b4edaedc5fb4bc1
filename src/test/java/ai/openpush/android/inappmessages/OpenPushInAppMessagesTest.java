/*
 * Robolectric tests of in-app messages. The SDK fetches messages from the server object, which is
 * fed from iam.json. It shows them as AlertDialogs on the main looper and posts impression,
 * page-impression and click receipts into the server's events list. The SDK keeps its listeners
 * across tests, so they are registered once in a static block and write to lists that each test
 * replaces. start() also clears triggers and unpauses, so state left by an earlier test cannot
 * hide or show a message.
 */
package ai.openpush.android.inappmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.openpush.android.OpenPush;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kotlin.Unit;
import openpush.server.OpenPushStandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenPushInAppMessagesTest {
    /** The SDK's listeners outlive a test, so they write to the running test's lists. */
    private static volatile List<String> phases = new CopyOnWriteArrayList<>();
    private static volatile List<InAppMessageClickEvent> clicks = new CopyOnWriteArrayList<>();

    static {
        // Records each lifecycle event as message id plus phase, for example "welcome
        // will_display".
        OpenPushInAppMessages.addLifecycleListener(e -> { phases.add(e.getMessageId() + " " + e.getPhase()); return Unit.INSTANCE; });
        OpenPushInAppMessages.addClickListener(e -> { clicks.add(e); return Unit.INSTANCE; });
    }

    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private OpenPushStandInServer server;

    @Before
    public void start() throws Exception {
        // The lists are swapped before the server starts, so listener calls from earlier work
        // cannot land in this test's lists.
        phases = new CopyOnWriteArrayList<>();
        clicks = new CopyOnWriteArrayList<>();
        server = new OpenPushStandInServer(0, null);
        server.iamFile = Paths.get("stubs/openpush/server/iam.json");
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-iam");
        OpenPushInAppMessages.clearTriggers();
        OpenPushInAppMessages.setPaused(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling the main looper on each round lets posted UI work, such as showing a dialog,
            // run while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void fetched(int times) throws InterruptedException {
        // Counts the fetch request lines in the server log to learn that a fetch arrived. It then
        // sleeps and idles the looper so the response can be handled before checks that nothing
        // was shown.
        await(() -> server.log.stream().filter(l -> l.startsWith("GET /v1/iam")).count() == times);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<JSONObject> events(String type) {
        return server.events.stream().filter(e -> e.optString("type").equals(type)).collect(Collectors.toList());
    }

    private JSONObject click(String clickId) {
        // Returns the first iam_click receipt with this click_id. get() throws if none exists, so
        // callers wait for the receipts first.
        return events("iam_click").stream().filter(e -> e.optString("click_id").equals(clickId)).findFirst().get();
    }

    private static void click(AlertDialog dialog, String label) {
        // The dialog's view is a LinearLayout of Buttons. Every button whose text equals the label
        // is clicked, then the looper is idled so the click's effects run.
        LinearLayout buttons = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(label)) button.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFetchedMessageWithoutTriggersIsShownOnce() throws Exception {
        OpenPushInAppMessages.fetch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        assertEquals("New masks are in the shop.", shadowOf(dialog).getMessage().toString());
        assertEquals(2, ((LinearLayout) shadowOf(dialog).getView()).getChildCount());
        // Only the display phases have happened so far; the dismiss phases follow when Close is
        // pressed.
        assertEquals(List.of("welcome will_display", "welcome did_display"), phases);
        await(() -> events("iam_impression").size() == 1);
        assertEquals("welcome", events("iam_impression").get(0).getString("message_id"));

        click(dialog, "Close");
        OpenPushInAppMessages.fetch();
        fetched(2);
        // A second fetch must not show the message again: the latest dialog is still the same
        // object, and there is still one impression receipt.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, events("iam_impression").size());
    }

    @Test
    public void triggersAndPauseDecideWhatIsShown() throws Exception {
        OpenPushInAppMessages.setPaused(true);
        OpenPushInAppMessages.fetch();
        // While paused, the fetch completes but nothing is shown. Unpausing alone then displays
        // the message that was already fetched.
        fetched(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(OpenPushInAppMessages.getPaused());
        OpenPushInAppMessages.setPaused(false);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        click(welcome, "Close");

        OpenPushInAppMessages.addTriggers(Map.of("level", 2));
        OpenPushInAppMessages.addTriggers(Map.of("level", 3, "world", "ice"));
        // Adding level 2, then level 3 with world, then removing level leaves only world set, and
        // the welcome dialog stays the latest.
        OpenPushInAppMessages.removeTriggers(List.of("level"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());
        OpenPushInAppMessages.addTriggers(Map.of("level", 3));
        // Adding level 3 and clearing it before the looper runs must not leave a new dialog.
        OpenPushInAppMessages.clearTriggers();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());

        OpenPushInAppMessages.addTriggers(Map.of("level", 3));
        shadowOf(Looper.getMainLooper()).idle();
        // With level 3 set and the looper idled, the Level 3 message appears.
        assertEquals("Level 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buttonsOpenPagesAndLinksRecordClicksAndClose() throws Exception {
        OpenPushInAppMessages.fetch();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // More turns the same dialog to the Shop page instead of opening a new dialog.
        click(dialog, "More");
        assertEquals("Shop", shadowOf(dialog).getTitle().toString());
        click(dialog, "Shop");
        // Shop launches an ACTION_VIEW intent for its URL. Pressing it again launches the same
        // URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/shop", view.getDataString());
        click(dialog, "Shop");
        assertEquals(view.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());

        // Each page gets one impression receipt, and the test waits for two click receipts, one
        // per click id.
        await(() -> events("iam_click").size() == 2 && events("iam_page_impression").size() == 2);
        // Each receipt is sent on its own, so they may reach the server in any order.
        JSONObject more = click("c-more");
        assertEquals("b1", more.getString("block_key"));
        // first_click is expected true for c-more, the message's first click, and false for the
        // later c-shop.
        assertTrue(more.getBoolean("first_click"));
        assertFalse(click("c-shop").getBoolean("first_click"));
        assertEquals(java.util.Set.of("p1", "p2"), events("iam_page_impression").stream().map(e -> e.optString("page_id")).collect(Collectors.toSet()));
        // The click listener sees all three presses, the repeated Shop press included, in order.
        assertEquals(3, clicks.size());
        assertEquals("p1", clicks.get(0).getPageId());
        assertEquals("p2", clicks.get(2).getPageId());
        assertEquals("https://example.com/shop", clicks.get(2).getUrl());

        click(dialog, "Close");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("welcome will_display", "welcome did_display", "welcome will_dismiss", "welcome did_dismiss"), phases);
        // The opener refuses a market: URL and starts no activity.
        assertFalse(IamUrlOpener.INSTANCE.open(activity, "market://details?id=x", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedReceiptIsRolledBackAndNoTokenSendsNothing() throws Exception {
        IamMessage message = IamMessage.Companion.from(new JSONObject("{\"id\": \"m9\"}"));
        // Pointing the SDK at a path the server does not serve makes the receipt post fail.
        OpenPush.initialize(activity, "app1", null, server.url() + "/missing", () -> "tok-iam");
        IamEngine engine = new IamEngine(OpenPush.INSTANCE.prefs$maskgun_android());
        IamReceiptsKt.impression(engine, message);
        assertTrue(engine.getStore().getImpressions().contains("m9"));
        // The impression is recorded in the store at once and removed again after the post fails.
        await(() -> !engine.getStore().getImpressions().contains("m9"));

        List<String> log = new CopyOnWriteArrayList<>();
        kotlin.jvm.functions.Function1<String, Unit> previous = OpenPush.getOnLog();
        OpenPush.setOnLog(line -> { log.add(line); return Unit.INSTANCE; });
        // A token supplier that returns null: the receipt is only logged as not sent.
        OpenPush.initialize(activity, "app1", null, server.url(), () -> null);
        IamReceiptsKt.impression(engine, message);
        // The hook is restored before the assertions, so a failing assertion does not leave the
        // collector installed.
        OpenPush.setOnLog(previous);
        assertTrue(log.contains("in-app receipt iam_impression for m9 not sent — provider token is unavailable"));
        // The sleep gives any stray request time to reach the server before the test checks that
        // no event arrived.
        Thread.sleep(200);
        assertTrue(server.events.isEmpty());
    }

    @Test
    public void theStoreOutlivesTheEngine() throws Exception {
        IamMessage message = IamMessage.Companion.from(new JSONObject(
                "{\"id\": \"m7\", \"pages\": [{\"id\": \"p1\", \"actions\": [{\"click_id\": \"c1\"}]}]}"));
        IamEngine engine = new IamEngine(OpenPush.INSTANCE.prefs$maskgun_android());
        // Each receipt records a key in the engine's store: the message id for an impression,
        // "id|page" for a page view, and "id#click_id" for a click.
        IamReceiptsKt.impression(engine, message);
        IamReceiptsKt.pageImpression(engine, message, "p1");
        IamReceiptsKt.recordClick(engine, message, message.getPages().get(0).getActions().get(0));
        await(() -> server.events.size() == 3);
        // A new engine over the same prefs reads back all three keys through a different store
        // object, so the records are kept in the preferences, not in the engine instance.
        IamEngine.Store store = new IamEngine(OpenPush.INSTANCE.prefs$maskgun_android()).getStore();
        assertEquals(List.of("m7"), List.copyOf(store.getImpressions()));
        assertEquals(List.of("m7|p1"), List.copyOf(store.getPageViews()));
        assertEquals(List.of("m7#c1"), List.copyOf(store.getClicked()));
        assertNotSame(engine.getStore(), store);
    }
}
