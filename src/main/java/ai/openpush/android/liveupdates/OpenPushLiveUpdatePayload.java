/*
 * Parses the JSON string stored under "live_notification" in message data into an immutable
 * payload, or throws InvalidPayloadException. parse checks the raw size and parses the JSON. It
 * then allows only listed keys at the top level and inside event_attributes and event_updates, and
 * resolves the event and the instance id. Finally validateTree bounds nesting depth, string
 * length, number magnitude and collection sizes in the two nested objects. The getters hand out
 * fresh copies of those objects, so callers cannot change the stored payload.
 */
package ai.openpush.android.liveupdates;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validated live update extension carried in message data. */
public final class OpenPushLiveUpdatePayload {
    public static final String DATA_KEY = "live_notification";

    /**
     * Both wire values "end" and "dismiss" map to END.
     */
    public enum Event { START, UPDATE, END }

    public static final class InvalidPayloadException extends Exception {
        InvalidPayloadException(String message) { super(message); }
        InvalidPayloadException(String message, Throwable cause) { super(message, cause); }
    }

    private static final int MAX_WIRE_LENGTH = 16 * 1024;
    private static final int MAX_IDENTIFIER_LENGTH = 128;
    private static final int MAX_STRING_LENGTH = 1024;
    private static final int MAX_COLLECTION_SIZE = 64;
    /**
     * Depth counts from the attributes or updates object at 1, so {"title":{"a":{"b":{"c":1}}}}
     * fails: the value 1 sits at depth 5.
     */
    private static final int MAX_DEPTH = 4;
    private static final double MAX_ABSOLUTE_NUMBER = 1_000_000_000_000d;
    /**
     * Accepts only letters, digits, dot, underscore, colon and hyphen, with no spaces and no empty
     * match.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9._:-]+");
    /**
     * Any top-level field outside this set rejects the whole payload.
     */
    private static final Set<String> TOP_LEVEL_KEYS = unmodifiableSet("key", "instance_id", "event", "sequence", "event_attributes", "event_updates");
    /**
     * Only "progress" is accepted as the template key.
     */
    private static final Set<String> TEMPLATE_KEYS = unmodifiableSet("progress");
    private static final Set<String> ATTRIBUTE_KEYS = unmodifiableSet("title", "body", "short_text", "unit", "content_description");
    private static final Set<String> UPDATE_KEYS = unmodifiableSet("current_progress", "max_progress", "short_text", "body", "status");

    private final String key;
    private final String instanceId;
    private final Event event;
    /**
     * Null when the payload carries no sequence field.
     */
    private final Long sequence;
    private final JSONObject eventAttributes;
    private final JSONObject eventUpdates;

    private OpenPushLiveUpdatePayload(String key, String instanceId, Event event, Long sequence,
             JSONObject eventAttributes, JSONObject eventUpdates) {
        this.key = key; this.instanceId = instanceId; this.event = event; this.sequence = sequence;
        this.eventAttributes = eventAttributes; this.eventUpdates = eventUpdates;
    }

    /**
     * collapseKey serves only as a fallback instance id when the payload has no instance_id field.
     */
    public static OpenPushLiveUpdatePayload parse(Map<String, String> data, String collapseKey) throws InvalidPayloadException {
        if (data == null || !data.containsKey(DATA_KEY)) throw new InvalidPayloadException("live_notification is absent");
        String wire = data.get(DATA_KEY);
        // A missing or empty value, or one longer than 16384 characters, is rejected before any
        // JSON parsing.
        if (wire == null || wire.length() == 0 || wire.length() > MAX_WIRE_LENGTH) throw new InvalidPayloadException("live_notification has an invalid size");
        final JSONObject root;
        try { root = new JSONObject(wire); } catch (JSONException error) { throw new InvalidPayloadException("live_notification is not a JSON object", error); }
        // The key whitelist is checked before any field is read, so a misspelled field fails
        // instead of being ignored.
        rejectUnknownKeys(root, TOP_LEVEL_KEYS, "live_notification");

        String key = requiredIdentifier(root, "key", MAX_COLLECTION_SIZE);
        if (!TEMPLATE_KEYS.contains(key)) throw new InvalidPayloadException("unsupported live_notification key");
        // Matching is case-sensitive and the string may be at most 16 characters, so "START" is
        // rejected.
        Event event = switch (requiredString(root, "event", 16)) {
            case "start" -> Event.START;
            case "update" -> Event.UPDATE;
            case "end", "dismiss" -> Event.END;
            default -> throw new InvalidPayloadException("unsupported live_notification event");
        };
        // The explicit instance_id wins. Otherwise a non-empty collapse key is used, and otherwise
        // the template key. For example, collapseKey "order-42" yields "order-42", while a null
        // collapseKey yields "progress".
        String instanceId = root.has("instance_id") ? requiredIdentifier(root, "instance_id", MAX_IDENTIFIER_LENGTH)
            : collapseKey == null || collapseKey.isEmpty() ? key : validateIdentifier(collapseKey, "collapse key", MAX_IDENTIFIER_LENGTH);
        Long sequence = optionalSequence(root);
        // An absent object becomes an empty JSONObject, so the checks below and the getters never
        // see null.
        JSONObject attributes = optionalObject(root, "event_attributes");
        JSONObject updates = optionalObject(root, "event_updates");
        rejectUnknownKeys(attributes, ATTRIBUTE_KEYS, "event_attributes");
        rejectUnknownKeys(updates, UPDATE_KEYS, "event_updates");
        validateTree(attributes, 1);
        validateTree(updates, 1);
        // Only an update needs at least one updated field; start and end may carry none.
        if (event == Event.UPDATE && updates.length() == 0) throw new InvalidPayloadException("update requires event_updates");
        return new OpenPushLiveUpdatePayload(key, instanceId, event, sequence, attributes, updates);
    }

    public String getKey() { return key; }
    public String getInstanceId() { return instanceId; }
    public Event getEvent() { return event; }
    public Long getSequence() { return sequence; }
    /**
     * Each call re-parses the serialized JSON, so every caller gets an independent object.
     */
    public JSONObject getEventAttributes() { return copy(eventAttributes); }
    public JSONObject getEventUpdates() { return copy(eventUpdates); }

    private static JSONObject copy(JSONObject value) {
        // The content was already parsed once, so a failure here is reported as an internal error
        // rather than a payload error.
        try { return new JSONObject(value.toString()); } catch (JSONException error) { throw new IllegalStateException("validated JSON could not be copied", error); }
    }

    private static String requiredIdentifier(JSONObject object, String name, int maxLength) throws InvalidPayloadException {
        return validateIdentifier(requiredString(object, name, maxLength), name, maxLength);
    }

    private static String validateIdentifier(String value, String name, int maxLength) throws InvalidPayloadException {
        if (value == null || value.length() == 0 || value.length() > maxLength || !IDENTIFIER.matcher(value).matches()) {
            throw new InvalidPayloadException(name + " is not a valid identifier");
        }
        return value;
    }

    /**
     * A value of any other JSON type, such as the number 5, is rejected rather than converted to
     * text.
     */
    private static String requiredString(JSONObject object, String name, int maxLength) throws InvalidPayloadException {
        Object value = object.opt(name);
        if (!(value instanceof String string)) throw new InvalidPayloadException(name + " must be a string");
        if (string.length() == 0 || string.length() > maxLength) throw new InvalidPayloadException(name + " has an invalid size");
        return string;
    }

    /**
     * Accepts only whole non-negative numbers. For example, 3 and 3.0 give 3, while 3.5 fails
     * because 3.5 differs from its long value 3.0, and -1 fails the sign check.
     */
    private static Long optionalSequence(JSONObject object) throws InvalidPayloadException {
        if (!object.has("sequence")) return null;
        Object value = object.opt("sequence");
        if (!(value instanceof Number number)) throw new InvalidPayloadException("sequence must be a non-negative integer");
        double raw = number.doubleValue();
        long integral = number.longValue();
        if (!Double.isFinite(raw) || raw < 0d || raw != (double)integral) throw new InvalidPayloadException("sequence must be a non-negative integer");
        return integral;
    }

    private static JSONObject optionalObject(JSONObject root, String name) throws InvalidPayloadException {
        // Returns an empty object when absent; presence with a non-object value still fails.
        if (!root.has(name)) return new JSONObject();
        Object value = root.opt(name);
        if (!(value instanceof JSONObject object)) throw new InvalidPayloadException(name + " must be a JSON object");
        return object;
    }

    private static void rejectUnknownKeys(JSONObject object, Set<String> allowed, String name) throws InvalidPayloadException {
        // The field count is capped at 64 before the names are checked.
        if (object.length() > MAX_COLLECTION_SIZE) throw new InvalidPayloadException(name + " contains too many fields");
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!allowed.contains(keys.next())) throw new InvalidPayloadException(name + " contains an unsupported field");
    }

    private static void validateTree(Object value, int depth) throws InvalidPayloadException {
        if (depth > MAX_DEPTH) throw new InvalidPayloadException("live_notification nesting is too deep");
        // Null, JSONObject.NULL and booleans carry no size, so they pass at any allowed depth.
        if (value == null || value == JSONObject.NULL || value instanceof Boolean) return;
        if (value instanceof String string) {
            if (string.length() > MAX_STRING_LENGTH) throw new InvalidPayloadException("live_notification string is too long");
        } else if (value instanceof Number number) {
            double raw = number.doubleValue();
            if (!Double.isFinite(raw) || Math.abs(raw) > MAX_ABSOLUTE_NUMBER) throw new InvalidPayloadException("live_notification number is out of range");
        } else if (value instanceof JSONObject object) {
            if (object.length() > MAX_COLLECTION_SIZE) throw new InvalidPayloadException("live_notification object is too large");
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                // Field names must be 1 to 64 characters long.
                if (name.length() == 0 || name.length() > MAX_COLLECTION_SIZE) throw new InvalidPayloadException("live_notification field name is invalid");
                validateTree(object.opt(name), depth + 1);
            }
        } else if (value instanceof JSONArray array) {
            if (array.length() > MAX_COLLECTION_SIZE) throw new InvalidPayloadException("live_notification array is too large");
            // Array elements add a depth level just as object fields do.
            for (int index = 0; index < array.length(); index++) validateTree(array.opt(index), depth + 1);
        } else throw new InvalidPayloadException("live_notification contains an unsupported value");
    }

    private static Set<String> unmodifiableSet(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
