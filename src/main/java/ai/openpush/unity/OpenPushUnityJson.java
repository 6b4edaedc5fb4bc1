/*
 * Turns SDK event objects into the JSON strings emitted to Unity, and Unity's JSON strings into
 * maps and lists for SDK calls. Every write goes through put, which stores Java null as JSON null
 * so the key stays present, and every read goes through parse, which turns null, empty or
 * malformed text into an empty result instead of an exception. Nested objects and arrays are
 * unwrapped recursively into Maps and Lists, optionally dropping null entries from objects at
 * every level.
 */
package ai.openpush.unity;

import ai.openpush.android.BackgroundMessageEvent;
import ai.openpush.android.ClickEvent;
import ai.openpush.android.ForegroundEvent;
import ai.openpush.android.IdentityResult;
import ai.openpush.android.OpenPushVerification;
import ai.openpush.android.PushSubscriptionChange;
import ai.openpush.android.PushSubscriptionState;
import ai.openpush.android.inappmessages.InAppMessageClickEvent;
import ai.openpush.android.inappmessages.InAppMessageLifecycleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON payloads sent to Unity and parses the JSON strings received from it.
 */
final class OpenPushUnityJson {

    private OpenPushUnityJson() {
    }

    /**
     * org.json's put removes the key when given a Java null, so null is replaced by
     * JSONObject.NULL; a JSONException, such as for a NaN or infinite number, leaves the object
     * unchanged.
     */
    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v);
        } catch (JSONException ignored) {
            // The field is left out.
        }
        return o;
    }

    static String message(String message) {
        return put(new JSONObject(), "message", message).toString();
    }

    static String externalId(String externalId) {
        return put(new JSONObject(), "external_id", externalId).toString();
    }

    /**
     * A null Boolean is reported as false.
     */
    static String permission(Boolean granted) {
        return put(new JSONObject(), "granted", granted != null && granted).toString();
    }

    /**
     * Returns null for no state, which put then writes as a JSON null field in subscriptionChange.
     */
    static JSONObject subscriptionObject(PushSubscriptionState state) {
        if (state == null) {
            return null;
        }
        JSONObject subscription = new JSONObject();
        put(subscription, "id", state.getId());
        put(subscription, "token", state.getToken());
        put(subscription, "opted_in", state.getOptedIn());
        return subscription;
    }

    static String subscription(PushSubscriptionState state) {
        return subscription(state, null);
    }

    /**
     * The subscription snapshot (an empty object when there is none), plus a `status` field
     * when one is given.
     */
    static String subscription(PushSubscriptionState state, Integer nativeStatus) {
        // A missing snapshot becomes "{}", or {"status":…} when a status is given.
        JSONObject subscription = subscriptionObject(state);
        if (subscription == null) {
            subscription = new JSONObject();
        }
        if (nativeStatus != null) {
            put(subscription, "status", nativeStatus);
        }
        return subscription.toString();
    }

    /**
     * Status for a permission that is not granted but can still be requested: -19 when the
     * OS prompt was already shown, -18 otherwise. `null` in every other case.
     */
    static Integer unansweredStatus(boolean granted, boolean preDialogOffered, boolean osPromptSent) {
        if (!granted && preDialogOffered) {
            return osPromptSent
                    ? -19
                    : -18;
        }
        return null;
    }

    static String subscriptionChange(PushSubscriptionChange change) {
        JSONObject json = new JSONObject();
        // Either side may be JSON null when the SDK reports no state for it.
        put(json, "previous", subscriptionObject(change.getPrevious()));
        put(json, "current", subscriptionObject(change.getCurrent()));
        return json.toString();
    }

    static String click(ClickEvent event) {
        JSONObject json = new JSONObject();
        put(json, "message_id", event.getMessageId());
        put(json, "action_id", event.getActionId());
        // url comes from the notification's launch URL, action_url from the clicked action.
        put(json, "url", event.getNotification().getLaunchUrl());
        put(json, "action_url", event.getActionUrl());
        put(json, "launch_url_opened", event.getLaunchUrlOpened());
        put(json, "notification", event.getNotification().toJson());
        // The data map is copied into a nested JSON object rather than stringified.
        put(json, "data", new JSONObject(event.getData()));
        return json.toString();
    }

    static String foreground(ForegroundEvent event, String completionId) {
        JSONObject json = new JSONObject();
        put(json, "message_id", event.getMessageId());
        // A null id, as on the main thread, is written as JSON null.
        put(json, "completion_id", completionId);
        put(json, "notification", event.getNotification().toJson());
        put(json, "data", new JSONObject(event.getData()));
        return json.toString();
    }

    static String background(BackgroundMessageEvent event) {
        JSONObject json = new JSONObject();
        put(json, "message_id", event.getMessageId());
        put(json, "notification", event.getNotification().toJson());
        put(json, "data", new JSONObject(event.getData()));
        return json.toString();
    }

    static String identity(IdentityResult outcome) {
        JSONObject json = new JSONObject();
        // Example: an IdentityRejected outcome gives success false, its note, and error null; a
        // Success gives nulls for both text fields.
        put(json, "success", outcome instanceof IdentityResult.Success);
        put(json, "identity_rejected_note",
                outcome instanceof IdentityResult.IdentityRejected
                        ? ((IdentityResult.IdentityRejected) outcome).getNote()
                        : null);
        put(json, "error",
                outcome instanceof IdentityResult.Failed
                        ? ((IdentityResult.Failed) outcome).getMessage()
                        : null);
        return json.toString();
    }

    static String verification(OpenPushVerification value) {
        JSONObject nested = new JSONObject();
        put(nested, "id", value.getId());
        put(nested, "masked_number", value.getMaskedNumber());
        // Enum names are lowercased for the wire, as are the status values.
        put(nested, "channel", wireWord(value.getChannel().name()));
        put(nested, "status", wireWord(value.getStatus().name()));
        put(nested, "attempts", value.getAttempts());
        put(
                nested,
                "expires_at",
                value.getExpiresAt() == null ? null : value.getExpiresAt().getTime());
        return put(new JSONObject(), "verification", nested).toString();
    }

    static String verifyError(String reasonCode, String message) {
        JSONObject nested = new JSONObject();
        put(nested, "code", reasonCode);
        put(nested, "message", message);
        return put(new JSONObject(), "error", nested).toString();
    }

    static String wireWord(String value) {
        // Locale.ROOT keeps the result the same on every device locale, so words such as "ID"
        // never become a dotless-i spelling.
        return value.toLowerCase(Locale.ROOT);
    }

    static String verifyCode(String value) {
        // NO_CREDIT maps to "credit"; any other code, such as "ABC", becomes "abc".
        return "NO_CREDIT".equals(value) ? "credit" : wireWord(value);
    }

    static String iamLifecycle(InAppMessageLifecycleEvent event) {
        JSONObject json = new JSONObject();
        put(json, "message_id", event.getMessageId());
        put(json, "phase", event.getPhase());
        return json.toString();
    }

    static String iamClick(InAppMessageClickEvent event) {
        JSONObject json = new JSONObject();
        put(json, "message_id", event.getMessageId());
        put(json, "action_id", event.getActionId());
        put(json, "url", event.getUrl());
        put(json, "url_target", event.getUrlTarget());
        put(json, "close", event.getClosingMessage());
        put(json, "first_click", event.getFirstClick());
        put(json, "kind", iamClickKind(event.getUrl(), event.getActionId(), event.getClosingMessage()));
        return json.toString();
    }

    // Click kind by precedence: a URL, then a custom action id, then a close.
    static String iamClickKind(String url, String actionId, boolean close) {
        // Example: url "" with actionId "x" gives "custom"; all empty with close false gives null,
        // stored as JSON null in kind.
        if (url != null && !url.isEmpty()) {
            return "url";
        }
        if (actionId != null && !actionId.isEmpty()) {
            return "custom";
        }
        if (close) {
            return "close";
        }
        return null;
    }

    /**
     * Example: {"a":1,"b":null,"c":{"d":2}} becomes a="1" and c="{"d":2}"; nulls are dropped and
     * nested values keep their JSON text.
     */
    static Map<String, String> stringMap(String json) {
        Map<String, String> out = new HashMap<>();
        JSONObject object = parse(json);
        if (object == null) {
            return out;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value != null && value != JSONObject.NULL) {
                out.put(key, String.valueOf(value));
            }
        }
        return out;
    }

    /**
     * Keeps JSON nulls as Java null values and nested objects and arrays as Maps and Lists.
     */
    static Map<String, Object> objectMap(String json) {
        JSONObject object = parse(json);
        return object == null ? new HashMap<>() : toMap(object, false);
    }

    static Map<String, Object> nonNullObjectMap(String json) {
        JSONObject object = parse(json);
        return object == null ? new HashMap<>() : toMap(object, true);
    }

    /**
     * Example: ["a",null,3] gives ["a","3"]; null, an object or malformed text gives an empty
     * list.
     */
    static List<String> stringList(String json) {
        List<String> out = new ArrayList<>();
        if (json == null) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                if (!array.isNull(i)) {
                    out.add(array.optString(i));
                }
            }
        } catch (JSONException ignored) {
            // Unparseable input yields the entries read so far.
        }
        return out;
    }

    static String fromStringMap(Map<String, String> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }

    private static JSONObject parse(String json) {
        // Null, empty or malformed input, and any text that is not a JSON object, all give null,
        // which callers turn into an empty map.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * dropNulls is passed down to nested objects, but array elements are kept: with dropNulls,
     * {"a":[null],"b":null} becomes a=[null].
     */
    private static Map<String, Object> toMap(JSONObject object, boolean dropNulls) {
        Map<String, Object> out = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = unwrap(object.opt(key), dropNulls);
            if (value == null && dropNulls) {
                continue;
            }
            out.put(key, value);
        }
        return out;
    }

    /**
     * Strings, numbers and booleans are returned unchanged; only JSON objects and arrays are
     * converted.
     */
    private static Object unwrap(Object raw, boolean dropNulls) {
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        if (raw instanceof JSONObject) {
            return toMap((JSONObject) raw, dropNulls);
        }
        if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i), dropNulls));
            }
            return list;
        }
        return raw;
    }
}
