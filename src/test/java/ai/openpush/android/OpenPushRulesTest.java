/*
 * Robolectric unit tests of the SDK's rule classes, run directly without a server: the receipt
 * queue, staged receipts, registration ack parsing and notification parsing. Time comes from the
 * mutable now through lambdas, so spacing rules are checked by moving the clock instead of
 * waiting.
 */
package ai.openpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenPushRulesTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);
    private long now = 1_000_000L;

    @Test
    public void theQueueDedupesBatchesByTokenAndDropsAfterTenSpacedServerFailures() {
        ReceiptQueue queue = new ReceiptQueue(prefs, "q", "s", () -> now);
        assertTrue(queue.enqueue("opened", "m1", "A", "app", now));
        assertFalse(queue.enqueue("opened", "m1", "A", "app", now));
        queue.enqueue("opened", "m2", "B", "app", now);
        queue.enqueue("opened", "m3", "A", "app", now);
        // m1 and m3 share token A, so nextBatch returns them together with m3 second; m2 under
        // token B is left for the next call because batched receipts are claimed.
        List<ReceiptQueue.Receipt> batch = queue.nextBatch(50);
        assertEquals(2, batch.size());
        assertEquals("m3", batch.get(1).getMessageId());
        List<ReceiptQueue.Receipt> other = queue.nextBatch(50);
        assertEquals("m2", other.get(0).getMessageId());
        // releaseClaims puts m2 back; markSent removes m1 and m3 yet m1 is still refused, and a
        // fresh queue over the same preferences counts one receipt.
        queue.releaseClaims(other);
        queue.markSent(batch);
        assertFalse(queue.enqueue("opened", "m1", "A", "app", now));
        assertEquals(1, new ReceiptQueue(prefs, "q", "s", () -> now).getSize());

        // Each round fails m2 twice but only one counts, since the clock moves by the spacing
        // after both; nine counted failures keep it, and the tenth drops it and returns 1.
        for (int i = 0; i < 9; i++) {
            queue.markFailed(queue.nextBatch(50), true);
            queue.markFailed(queue.nextBatch(50), true); // within the hour: not counted
            now += ReceiptQueue.SERVER_FAILURE_SPACING_MS;
        }
        assertEquals(1, queue.getSize());
        assertEquals(1, queue.markFailed(queue.nextBatch(50), true));
        assertEquals(0, queue.getSize());
    }

    @Test
    public void stagedReceiptsDedupeAndKeepTheNewestFifty() {
        PendingReceipts staged = new PendingReceipts(() -> prefs, "staged", () -> now++);
        assertTrue(staged.stage("opened", "m0"));
        assertFalse(staged.stage("opened", "m0"));
        // m0 plus CAP more makes CAP + 1 receipts, so the oldest, m0, is dropped and a new
        // instance reading the same preferences drains from m1.
        for (int i = 1; i <= PendingReceipts.CAP; i++) staged.stage("opened", "m" + i);
        StringBuilder drained = new StringBuilder();
        new PendingReceipts(() -> prefs, "staged", () -> now).drain(e -> { drained.append(e.getMessageId()).append(' '); return kotlin.Unit.INSTANCE; });
        assertTrue(drained.toString().startsWith("m1 "));
    }

    @Test
    public void registrationAcksReadEveryFormOfRejection() throws Exception {
        // identity_rejected may be an object with a reason, true for a fixed message, or null for
        // none.
        assertEquals("bad", OpenPushPayload.registrationAck("{\"identity_rejected\":{\"reason\":\"bad\"}}").getIdentityRejected());
        assertEquals("identity verification rejected", OpenPushPayload.registrationAck("{\"identity_rejected\":true}").getIdentityRejected());
        assertNull(OpenPushPayload.registrationAck("{\"identity_rejected\":null,\"id\":\"s\"}").getIdentityRejected());
        // Empty aliases are dropped, status -2 is named unsubscribed, an unknown status is named
        // by its number, and text that is not JSON yields an ack with no id instead of an
        // exception.
        RegistrationAck ack = OpenPushPayload.registrationAck("{\"id\":\"s\",\"status\":-2,\"aliases_refused\":[\"a\",\"\"],\"not_collected\":[\"x\"]}");
        assertEquals(List.of("a"), ack.getAliasesRefused());
        assertEquals("unsubscribed", OpenPushPayload.statusName(ack.getStatus()));
        assertEquals("status 7", OpenPushPayload.statusName(7));
        assertNull(OpenPushPayload.registrationAck("not json").getId());
    }

    @Test
    public void notificationsParseColoursVisibilityAndAtMostThreeActions() {
        // The accent is trimmed and read past its #, secret visibility is -1, the negative LED
        // value gives null, level but not title or op_ keys lands in additional data, and the
        // action with an empty id is skipped before three others are kept.
        OpenPushNotification n = OpenPushNotification.fromData(Map.of(
                "op_message_id", "m1", "title", "T", "op_android_accent", " #FF0000 ",
                "op_android_visibility", "secret", "op_android_led", "-12345", "level", "3",
                "op_actions", "[{\"id\":\"\",\"label\":\"x\"},{\"id\":\"a\",\"label\":\"A\"},{\"id\":\"b\",\"label\":\"B\"},"
                        + "{\"id\":\"c\",\"label\":\"C\"},{\"id\":\"d\",\"label\":\"D\"}]"));
        assertTrue(n.isOpenPush());
        assertEquals(Integer.valueOf(0xFFFF0000), n.getAccentColor());
        assertEquals(Integer.valueOf(-1), n.getVisibility());
        assertNull(n.getLedColor());
        assertEquals(Map.of("level", "3"), n.getAdditionalData());
        assertEquals(3, n.getActions().size());
        assertEquals("c", n.getActions().get(2).getId());
        assertFalse(OpenPushNotification.fromData(Map.of("op_message_id", "")).isOpenPush());
    }
}
