/*
 * Runs phone-code verification for a callback-based caller on top of the native SDK, always
 * replying with a JSON string. A start result handled by answer that is a success stores the
 * returned verification in the shared concurrent map under its own id. Later check and resend
 * calls look it up by that id. If the id was never stored, they reply with a "refused" error
 * without reaching the native SDK. So check and resend only work for an id whose start has already
 * succeeded.
 */
package ai.openpush.unity;

import ai.openpush.android.OpenPush;
import ai.openpush.android.OpenPushVerification;
import ai.openpush.android.OpenPushVerifyChannel;
import ai.openpush.android.OpenPushVerifyError;
import ai.openpush.android.OpenPushVerifyResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Phone-code verification (start, check, resend) driven through the native
 * Android SDK's {@code OpenPush.Verify}.
 *
 * <p>The native verification handle is kept here, keyed by the verification's
 * own id, so that later check and resend calls can address it again.
 */
final class OpenPushUnityPhoneCodes {

    /**
     * Used as the message of the "refused" error that check and resend send when the id has no
     * held verification.
     */
    private static final String UNKNOWN =
            "unknown verification \u2014 start a new one";

    /** verificationId -> the native verification, held for check/resend. */
    private static final Map<String, OpenPushVerification> HELD =
            new ConcurrentHashMap<>();

    private OpenPushUnityPhoneCodes() {}

    // --------------------------------------------------------------------- ops

    static void start(String phone, String channelWord,
                      String locale, OpenPushUnityCallback cb) {
        // A null or unrecognised channel word falls back to AUTO.
        OpenPush.Verify.start(
                phone,
                channel(channelWord, OpenPushVerifyChannel.AUTO),
                locale,
                answer(cb));
    }

    static void check(String verificationId, String code,
                      OpenPushUnityCallback cb) {
        OpenPushVerification held = held(verificationId);
        // A null id also lands here, because held returns null for it.
        if (held == null) {
            reply(cb, OpenPushUnityJson.verifyError("refused", UNKNOWN));
            return;
        }
        // A null code is passed on as an empty string, so the native check still runs and gives
        // its own verdict.
        OpenPush.Verify.check(held, code == null ? "" : code, answer(cb));
    }

    static void resend(String verificationId, String channelWord,
                       OpenPushUnityCallback cb) {
        OpenPushVerification held = held(verificationId);
        if (held == null) {
            reply(cb, OpenPushUnityJson.verifyError("refused", UNKNOWN));
            return;
        }
        // With no usable channel word, the resend reuses the channel the held verification already
        // carries.
        OpenPush.Verify.resend(
                held,
                channel(channelWord, held.getChannel()),
                answer(cb));
    }

    // ----------------------------------------------------------------- helpers

    private static OpenPushVerification held(String verificationId) {
        // Guards the lookup because ConcurrentHashMap rejects null keys.
        return verificationId == null ? null : HELD.get(verificationId);
    }

    /** Settles a native verification result onto the callback as JSON,
     *  holding a successful verification for check/resend. */
    private static Function1<OpenPushVerifyResult, Unit> answer(OpenPushUnityCallback cb) {
        return result -> {
            // A success from check or resend also passes through here, replacing the stored entry
            // under the same id with the newer verification.
            if (result instanceof OpenPushVerifyResult.Success) {
                OpenPushVerification verification = ((OpenPushVerifyResult.Success) result).getVerification();
                // held under its own id for later check/resend
                HELD.put(verification.getId(), verification);
                reply(cb, OpenPushUnityJson.verification(verification));
            } else if (result instanceof OpenPushVerifyResult.Failure) {
                OpenPushVerifyError error = ((OpenPushVerifyResult.Failure) result).getError();
                // The native error code's enum name is translated by verifyCode before it is sent,
                // alongside the native message.
                reply(
                        cb,
                        OpenPushUnityJson.verifyError(
                                OpenPushUnityJson.verifyCode(error.getCode().name()),
                                error.getMessage()));
            } else {
                // Any result that is neither Success nor Failure is reported as a "network" error.
                reply(cb, OpenPushUnityJson.verifyError("network", "the native SDK returned no result"));
            }
            // A Kotlin Function1 returning Unit must hand back Unit.INSTANCE from Java.
            return Unit.INSTANCE;
        };
    }

    private static void reply(OpenPushUnityCallback cb, String json) {
        // With a null callback the reply is dropped, while any storing of the verification has
        // already happened.
        if (cb != null) {
            cb.onResult(json);
        }
    }

    /** Reads a channel over the wire word, else {@code fallback} (so a resend
     *  that named no channel keeps the verify's). */
    private static OpenPushVerifyChannel channel(String word, OpenPushVerifyChannel fallback) {
        if (word == null) {
            return fallback;
        }
        for (OpenPushVerifyChannel value : OpenPushVerifyChannel.values()) {
            // Compares the wire form of each constant's name with the word, so a word matching no
            // constant reaches the fallback below.
            if (OpenPushUnityJson.wireWord(value.name()).equals(word)) {
                return value;
            }
        }
        return fallback;
    }
}
