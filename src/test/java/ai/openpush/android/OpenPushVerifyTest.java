/*
 * Robolectric test of phone verification through OpenPush.Verify. It covers a start, a wrong
 * check, a resend on another channel, a correct check, a malformed number, and a start against a
 * stopped server. Each call reports to a callback that appends to results, and await(n) returns
 * the n-th result, so calls and waits must alternate in that order.
 */
package ai.openpush.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import openpush.server.OpenPushStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenPushVerifyTest {
    private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final List<OpenPushVerifyResult> results = new CopyOnWriteArrayList<>();

    private OpenPushVerifyResult await(int count) throws InterruptedException {
        // Polls for about five seconds. The size assertion fails on a timeout and also when an
        // extra result has arrived.
        for (int i = 0; i < 100 && results.size() < count; i++) Thread.sleep(50);
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    private kotlin.jvm.functions.Function1<OpenPushVerifyResult, Unit> collect() {
        return r -> { results.add(r); return Unit.INSTANCE; };
    }

    private static String lastCode(OpenPushStandInServer server) {
        // Takes the last server log line that starts with "verification " and treats its final six
        // characters as the code that was sent. get() throws if there is no such line.
        String line = server.log.stream().filter(l -> l.startsWith("verification ")).reduce((a, b) -> b).get();
        return line.substring(line.length() - 6);
    }

    @Test
    public void aPhoneIsVerifiedWithTheCodeTheServerSent() throws Exception {
        OpenPushStandInServer server = new OpenPushStandInServer(0, null);
        OpenPush.initialize(activity, "app1", null, server.url(), () -> "tok-v");
        OpenPush.Verify.start("+15551234567", OpenPushVerifyChannel.SMS, "en", collect());
        OpenPushVerification v = ((OpenPushVerifyResult.Success) await(1)).getVerification();
        assertEquals("+1******4567", v.getMaskedNumber());
        assertEquals(OpenPushVerifyChannel.SMS, v.getChannel());
        assertEquals(OpenPushVerificationStatus.PENDING, v.getStatus());
        assertEquals(0, v.getAttempts());
        assertTrue(v.getExpiresAt().getTime() > System.currentTimeMillis());

        String first = lastCode(server);
        // Picks a guess that always differs from the real code: 111111 when the code is 000000,
        // otherwise 000000.
        OpenPush.Verify.check(v, first.equals("000000") ? "111111" : "000000", collect());
        assertEquals(OpenPushVerifyError.Code.INVALID_CODE, ((OpenPushVerifyResult.Failure) await(2)).getError().getCode());
        OpenPush.Verify.resend(v, OpenPushVerifyChannel.WHATSAPP, collect());
        OpenPushVerification resent = ((OpenPushVerifyResult.Success) await(3)).getVerification();
        // After one wrong check and one resend, the attempt count is 1 and the channel has
        // switched to WHATSAPP.
        assertEquals(1, resent.getAttempts());
        assertEquals(OpenPushVerifyChannel.WHATSAPP, resent.getChannel());
        // Checks the original object v, not resent, against the newest code in the log, so the
        // code from the resend is the one that approves.
        OpenPush.Verify.check(v, lastCode(server), collect());
        assertEquals(OpenPushVerificationStatus.APPROVED, ((OpenPushVerifyResult.Success) await(4)).getVerification().getStatus());

        OpenPush.Verify.start("555", OpenPushVerifyChannel.SMS, "en", collect());
        assertEquals(OpenPushVerifyError.Code.INVALID_PHONE, ((OpenPushVerifyResult.Failure) await(5)).getError().getCode());
        // With the server stopped, the next start fails with NETWORK instead of getting an answer
        // from the server.
        server.stop();
        OpenPush.Verify.start("+15551234567", OpenPushVerifyChannel.AUTO, "en", collect());
        assertEquals(OpenPushVerifyError.Code.NETWORK, ((OpenPushVerifyResult.Failure) await(6)).getError().getCode());
    }
}
