/*
 * Keeps one JSON record per live-update instance in private SharedPreferences, under a key derived
 * from a truncated SHA-256 of the instance ID, with every access guarded by one static lock. A
 * caller reserves a hashed, non-colliding notification ID with notificationId, asks prepare
 * whether an event should proceed, posts the notification, then commits the sequence and timeout
 * with recordDisplayed. markDismissed flags an instance so later UPDATEs are refused, remove
 * deletes it, and pruneExpired drops records whose timeout, or reservation age when no timeout is
 * set, has passed, along with unreadable entries.
 */
package ai.openpush.android.liveupdates;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Durable live-update lifecycle state. */
public final class OpenPushLiveUpdateState {
  /**
   * Supplies the first notification ID candidate; the public constructor passes
   * stableNotificationId, and the result is always run through normalizeId before use.
   */
  interface IdHasher {
    int hash(String packageName, String instanceId);
  }

  public enum Decision {
    PROCEED,
    DISMISSED,
    STALE,
  }

  public static final class Record {
    private final String instanceId;
    private final String key;
    private final int notificationId;
    private final boolean dismissed;
    /**
     * Null means no sequence is known, in which case prepare skips the ordering check and write
     * omits the JSON field.
     */
    private final Long lastSequence;
    /**
     * Zero means no explicit timeout, so pruneExpired falls back to reservedAtMillis plus
     * RESERVATION_TIMEOUT_MILLIS.
     */
    private final long timeoutAtMillis;
    private final long reservedAtMillis;

    Record(
        String instanceId,
        String key,
        int notificationId,
        boolean dismissed,
        Long lastSequence,
        long timeoutAtMillis,
        long reservedAtMillis) {
      this.instanceId = instanceId;
      this.key = key;
      this.notificationId = notificationId;
      this.dismissed = dismissed;
      this.lastSequence = lastSequence;
      this.timeoutAtMillis = timeoutAtMillis;
      this.reservedAtMillis = reservedAtMillis;
    }

    public String getInstanceId() {
      return instanceId;
    }

    public String getKey() {
      return key;
    }

    public int getNotificationId() {
      return notificationId;
    }

    public boolean isDismissed() {
      return dismissed;
    }

    public Long getLastSequence() {
      return lastSequence;
    }

    public long getTimeoutAtMillis() {
      return timeoutAtMillis;
    }

    public long getReservedAtMillis() {
      return reservedAtMillis;
    }
  }

  private static final String RECORD_PREFIX = "record.";
  /**
   * Static so that separate instances share it; OpenPushLiveUpdates builds a new state object per
   * message, which a per-instance lock would not serialize.
   */
  private static final Object LOCK = new Object();
  static final String PREFERENCES_NAME = "ai.openpush.android.live_updates";
  /** How long a reservation without an explicit timeout is kept. */
  static final long RESERVATION_TIMEOUT_MILLIS = 10L * 60L * 1000L;

  /**
   * Lets a caller hold the lock across several calls; Java monitors are reentrant, so the
   * synchronized blocks inside those calls do not block that caller.
   */
  static Object transactionLock() {
    return LOCK;
  }

  private final SharedPreferences preferences;
  private final IdHasher idHasher;
  private final String packageName;

  public OpenPushLiveUpdateState(Context context) {
    this(
        context.getApplicationContext().getPackageName(),
        context
            .getApplicationContext()
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        OpenPushLiveUpdateState::stableNotificationId);
  }

  OpenPushLiveUpdateState(String packageName, SharedPreferences preferences, IdHasher idHasher) {
    this.packageName = packageName;
    this.preferences = preferences;
    this.idHasher = idHasher;
  }

  /** Returns the instance's notification ID, reserving a stable, non-colliding ID if needed. */
  public int notificationId(String instanceId) {
    return notificationId(instanceId, System.currentTimeMillis());
  }

  /**
   * An existing record keeps its ID even when dismissed. Otherwise the hash is linearly probed
   * until no other instance holds it, wrapping from MAX_VALUE to 1 so IDs stay positive; for
   * example, if the hash normalizes to 7 and another instance owns 7, the result is 8. The
   * reservation has an empty key and no timeout, so it expires RESERVATION_TIMEOUT_MILLIS after
   * nowMillis unless recordDisplayed sets one.
   */
  int notificationId(String instanceId, long nowMillis) {
    synchronized (LOCK) {
      Record record = get(instanceId);
      if (record != null) return record.notificationId;
      int candidate = normalizeId(idHasher.hash(packageName, instanceId));
      // Each probe reads every stored record, so allocation cost grows with the number of
      // instances.
      while (isNotificationIdInUse(candidate, instanceId)) {
        candidate = candidate == Integer.MAX_VALUE ? 1 : candidate + 1;
      }
      write(new Record(instanceId, "", candidate, false, null, 0L, nowMillis));
      return candidate;
    }
  }

  /** Applies the event decision without mutating state (so a rejected START may be retried). */
  public Decision prepare(OpenPushLiveUpdatePayload payload, long nowMillis) {
    synchronized (LOCK) {
      // Pruning first makes an expired record look absent to the checks below.
      pruneExpired(nowMillis);
      Record record = get(payload.getInstanceId());
      // START always proceeds, whatever the dismissed flag or stored sequence says.
      if (payload.getEvent() == OpenPushLiveUpdatePayload.Event.START) {
        return Decision.PROCEED;
      }
      // Dismissal blocks only UPDATE; an END still proceeds so the notification can be cancelled
      // and its record removed.
      if (record != null
          && record.dismissed
          && payload.getEvent() == OpenPushLiveUpdatePayload.Event.UPDATE) {
        return Decision.DISMISSED;
      }
      if (payload.getEvent() == OpenPushLiveUpdatePayload.Event.END) {
        return Decision.PROCEED;
      }
      // Example: with a stored sequence of 5, an UPDATE carrying 5 or 4 is STALE and 6 proceeds;
      // if either side has no sequence, the UPDATE proceeds.
      Long sequence = payload.getSequence();
      if (record != null
          && sequence != null
          && record.lastSequence != null
          && sequence <= record.lastSequence) {
        return Decision.STALE;
      }
      return Decision.PROCEED;
    }
  }

  /** Commits an accepted START or a newer UPDATE only after its notification has been posted. */
  public void recordDisplayed(
      OpenPushLiveUpdatePayload payload, int notificationId, long timeoutAtMillis) {
    synchronized (LOCK) {
      Record current = get(payload.getInstanceId());
      // START takes the payload's sequence as is, even null, which restarts ordering; an UPDATE
      // without a sequence keeps the stored one, so stored 5 plus an unsequenced UPDATE stays 5.
      Long sequence =
          payload.getEvent() == OpenPushLiveUpdatePayload.Event.START
              ? payload.getSequence()
              : (payload.getSequence() != null
                  ? payload.getSequence()
                  : (current == null ? null : current.lastSequence));
      // The dismissed flag is cleared, a negative timeout becomes 0, and the reservation time
      // carries over, defaulting to 0 when there was no record.
      Record next =
          new Record(
              payload.getInstanceId(),
              payload.getKey(),
              notificationId,
              false,
              sequence,
              Math.max(0L, timeoutAtMillis),
              current != null ? current.reservedAtMillis : 0L);
      write(next);
    }
  }

  /** Marks an instance dismissed while preserving the stable notification ID and sequence. */
  public void markDismissed(String instanceId) {
    synchronized (LOCK) {
      Record current = get(instanceId);
      // Unknown instances are ignored rather than recorded as dismissed.
      if (current == null) return;
      write(
          new Record(
              current.instanceId,
              current.key,
              current.notificationId,
              true,
              current.lastSequence,
              current.timeoutAtMillis,
              current.reservedAtMillis));
    }
  }

  /**
   * Returns null when nothing is stored, and deletes then returns null for a non-string value, a
   * record whose stored instance_id differs, or JSON that fails to parse or lacks notification_id.
   */
  public Record get(String instanceId) {
    synchronized (LOCK) {
      String storageKey = storageKey(instanceId);
      String serialized;
      try {
        serialized = preferences.getString(storageKey, null);
      } catch (ClassCastException exception) {
        preferences.edit().remove(storageKey).apply();
        return null;
      }
      if (serialized == null) return null;
      try {
        JSONObject json = new JSONObject(serialized);
        // Keys use only part of the digest, so the stored ID is compared; a mismatching entry is
        // removed and the instance is treated as unknown.
        if (!instanceId.equals(json.getString("instance_id"))) {
          preferences.edit().remove(storageKey).apply();
          return null;
        }
        return new Record(
            instanceId,
            json.optString("key", ""),
            json.getInt("notification_id"),
            json.optBoolean("dismissed", false),
            json.has("last_sequence") ? json.getLong("last_sequence") : null,
            json.optLong("timeout_at_millis", 0L),
            json.optLong("reserved_at_millis", 0L));
      } catch (JSONException | RuntimeException exception) {
        // Corrupt state is dropped.
        preferences.edit().remove(storageKey).apply();
        return null;
      }
    }
  }

  /**
   * Deleting an absent key leaves the preferences as they were.
   */
  public void remove(String instanceId) {
    synchronized (LOCK) {
      preferences.edit().remove(storageKey(instanceId)).apply();
    }
  }

  /** Durably removes expired and unreadable records; returns how many were removed. */
  public int pruneExpired(long nowMillis) {
    synchronized (LOCK) {
      // One editor collects every removal and is applied once, and only when at least one entry
      // was removed.
      SharedPreferences.Editor editor = preferences.edit();
      int removed = 0;
      for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
        // Preference keys without the record prefix are never touched.
        if (!entry.getKey().startsWith(RECORD_PREFIX)) continue;
        if (!(entry.getValue() instanceof String)) {
          editor.remove(entry.getKey());
          removed++;
          continue;
        }
        boolean expired;
        try {
          JSONObject json = new JSONObject((String) entry.getValue());
          // Example: timeout 1000 at now 1000 is expired; with no timeout and reserved_at 0, the
          // record expires once now reaches 600000.
          long timeoutAt = json.optLong("timeout_at_millis", 0L);
          // Records without an explicit timeout expire a fixed time after their reservation.
          expired =
              timeoutAt > 0L
                  ? timeoutAt <= nowMillis
                  : nowMillis - json.optLong("reserved_at_millis", 0L) >= RESERVATION_TIMEOUT_MILLIS;
        } catch (JSONException | RuntimeException ignored) {
          expired = true;
        }
        if (expired) {
          editor.remove(entry.getKey());
          removed++;
        }
      }
      if (removed > 0) editor.apply();
      return removed;
    }
  }

  /**
   * Computes 32-bit FNV-1a over the UTF-8 bytes of the package name, a NUL separator and the
   * instance ID; the separator keeps ("ab","c") and ("a","bc") apart, and int overflow wraps as
   * the hash requires.
   */
  public static int stableNotificationId(String packageName, String instanceId) {
    byte[] input = (packageName + '\0' + instanceId).getBytes(StandardCharsets.UTF_8);
    int hash = 0x811c9dc5;
    for (byte value : input) hash = (hash ^ (value & 0xff)) * 0x01000193;
    return normalizeId(hash);
  }

  /**
   * Entries belonging to the same instance never count as a collision; optInt falls back to 0,
   * which no normalized ID can equal.
   */
  private boolean isNotificationIdInUse(int notificationId, String instanceId) {
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (!entry.getKey().startsWith(RECORD_PREFIX) || !(entry.getValue() instanceof String)) {
        continue;
      }
      try {
        JSONObject record = new JSONObject((String) entry.getValue());
        if (record.optInt("notification_id") == notificationId
            && !instanceId.equals(record.optString("instance_id"))) {
          return true;
        }
      } catch (JSONException | RuntimeException ignored) {
        // Corrupt records do not block ID allocation.
      }
    }
    return false;
  }

  /**
   * Replaces the whole stored record; apply updates the in-memory preferences at once and writes
   * to disk asynchronously.
   */
  private void write(Record record) {
    JSONObject json = new JSONObject();
    try {
      json.put("instance_id", record.instanceId);
      json.put("key", record.key);
      json.put("notification_id", record.notificationId);
      json.put("dismissed", record.dismissed);
      if (record.lastSequence != null) json.put("last_sequence", record.lastSequence);
      json.put("timeout_at_millis", record.timeoutAtMillis);
      json.put("reserved_at_millis", record.reservedAtMillis);
    } catch (JSONException exception) {
      throw new IllegalStateException("live update state could not be encoded", exception);
    }
    preferences.edit().putString(storageKey(record.instanceId), json.toString()).apply();
  }

  /**
   * Maps any int into 1..MAX_VALUE: MIN_VALUE is special-cased because Math.abs leaves it
   * negative, 0 becomes 1, and -5 becomes 5.
   */
  private static int normalizeId(int value) {
    if (value == Integer.MIN_VALUE) return Integer.MAX_VALUE;
    int abs = Math.abs(value);
    return abs == 0 ? 1 : abs;
  }

  /**
   * Produces the prefix followed by the first 16 digest bytes as 32 lowercase hex characters.
   */
  private static String storageKey(String instanceId) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(instanceId.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder(RECORD_PREFIX);
      for (int index = 0; index < 16; index++) {
        builder.append(String.format(Locale.US, "%02x", digest[index]));
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException exception) {
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }
}
