/*
 * Processes one live-update data message end to end: it filters and parses the data, then, holding
 * the state's shared lock, prunes expired records, looks up the instance and turns prepare's
 * decision into a result. An admitted message reuses or reserves a notification ID, then either
 * cancels and forgets the instance on END or renders, posts and commits the notification with
 * recordDisplayed. A reservation made during the call is removed again when rendering or posting
 * fails. Static helpers also report and open the Android 16 promoted-notification settings.
 */
package ai.openpush.android.liveupdates;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Map;

/** Entry point for handling live-update data messages. */
public final class OpenPushLiveUpdates {
  /**
   * Package-local hook that runs between admission and the actual display.
   */
  interface TransactionHook {
    /**
     * Runs while the transaction lock is held, after the decision and before the ID is allocated
     * or anything is shown.
     */
    void afterAdmission(OpenPushLiveUpdatePayload payload);
  }

  /**
   * Volatile so a hook set on one thread is seen by another; handle reads it once into a local.
   */
  static volatile TransactionHook transactionHook;

  public static final String CHANNEL_ID = "openpush_live_updates";
  /** Timeout applied to displayed live updates. */
  public static final long DEFAULT_TIMEOUT_MILLIS = 29_700_000L;

  private OpenPushLiveUpdates() {}

  public static OpenPushLiveUpdateResult handle(
      Context context, Map<String, String> data, String messageId) {
    // Uses no source flags and no unpin intent.
    return handle(context, data, messageId, 0, null);
  }

  /**
   * Handles one data message. An unrelated message returns {@link
   * OpenPushLiveUpdateResult#NOT_LIVE_UPDATE}.
   */
  public static OpenPushLiveUpdateResult handle(
      Context context,
      Map<String, String> data,
      String messageId,
      int sourceFlags,
      @Nullable PendingIntent unpin) {
    // Only the presence of the key marks a live update; its value is not examined here.
    if (context == null || data == null || !data.containsKey("live_notification")) {
      return OpenPushLiveUpdateResult.NOT_LIVE_UPDATE;
    }
    final OpenPushLiveUpdatePayload payload;
    try {
      payload = OpenPushLiveUpdatePayload.parse(data, messageId);
    } catch (OpenPushLiveUpdatePayload.InvalidPayloadException exception) {
      return OpenPushLiveUpdateResult.INVALID;
    }
    // Holding the lock from lookup through commit keeps concurrent messages in this process from
    // interleaving their check, reserve, post and record steps.
    synchronized (OpenPushLiveUpdateState.transactionLock()) {
      Context applicationContext = context.getApplicationContext();
      OpenPushLiveUpdateState state = new OpenPushLiveUpdateState(applicationContext);
      // One timestamp drives pruning, the decision and the timeout written after display.
      long now = System.currentTimeMillis();
      // Because pruning runs first, an UPDATE arriving after its instance expired finds no record
      // and is rejected as INVALID.
      state.pruneExpired(now);
      OpenPushLiveUpdateState.Record current = state.get(payload.getInstanceId());
      // An UPDATE for an unknown instance is rejected.
      if (payload.getEvent() == OpenPushLiveUpdatePayload.Event.UPDATE && current == null) {
        return OpenPushLiveUpdateResult.INVALID;
      }
      OpenPushLiveUpdateState.Decision decision = state.prepare(payload, now);
      if (decision == OpenPushLiveUpdateState.Decision.STALE) {
        return OpenPushLiveUpdateResult.STALE;
      }
      // Any decision other than STALE or PROCEED is DISMISSED.
      if (decision != OpenPushLiveUpdateState.Decision.PROCEED) {
        return OpenPushLiveUpdateResult.DISMISSED;
      }
      TransactionHook hook = transactionHook;
      if (hook != null) hook.afterAdmission(payload);

      NotificationManager manager =
          applicationContext.getSystemService(NotificationManager.class);
      // Returning here happens before any reservation is written, so nothing needs undoing.
      if (manager == null) return OpenPushLiveUpdateResult.INVALID;
      // A new instance writes a reservation now; a known instance keeps its slot, so a repeated
      // START replaces the same notification.
      int notificationId =
          current == null
              ? state.notificationId(payload.getInstanceId())
              : current.getNotificationId();
      // An END for an unknown instance still reserves the hashed ID, cancels it, and removes the
      // reservation straight away.
      if (payload.getEvent() == OpenPushLiveUpdatePayload.Event.END) {
        manager.cancel(notificationId);
        state.remove(payload.getInstanceId());
        return OpenPushLiveUpdateResult.ENDED;
      }
      Notification notification =
          new OpenPushLiveUpdateRenderer(applicationContext, manager)
              .build(payload, notificationId, sourceFlags, unpin, DEFAULT_TIMEOUT_MILLIS);
      // A null notification from the renderer is treated as invalid, and only a reservation made
      // in this call is discarded.
      if (notification == null) {
        removeNewReservation(state, current, payload);
        return OpenPushLiveUpdateResult.INVALID;
      }
      try {
        // State is committed only after notify returns, so a throwing notify leaves an existing
        // record exactly as it was.
        manager.notify(notificationId, notification);
        state.recordDisplayed(payload, notificationId, now + DEFAULT_TIMEOUT_MILLIS);
        return OpenPushLiveUpdateResult.DISPLAYED;
      } catch (RuntimeException exception) {
        removeNewReservation(state, current, payload);
        return OpenPushLiveUpdateResult.INVALID;
      }
    }
  }

  /**
   * Deletes only when no record existed before this call, meaning the stored entry is the one
   * reserved here.
   */
  private static void removeNewReservation(
      OpenPushLiveUpdateState state,
      @Nullable OpenPushLiveUpdateState.Record existing,
      OpenPushLiveUpdatePayload payload) {
    if (existing == null) state.remove(payload.getInstanceId());
  }

  /**
   * Below Android 16 only the ongoing fallback applies; otherwise a missing manager or refused
   * promotion gives PROMOTION_DISABLED.
   */
  public static Capability capability(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return Capability.FALLBACK_ONGOING;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    return manager != null && Api36.canPostPromotedNotifications(manager)
        ? Capability.ELIGIBLE
        : Capability.PROMOTION_DISABLED;
  }

  /** Diagnostic only; this never creates, finds, updates, or ends a promoted notification. */
  public static boolean hasPromotableCharacteristics(Notification notification) {
    return notification != null
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA
        && Api36.hasPromotableCharacteristics(notification);
  }

  /** Opens the system notification promotion settings for this package when available. */
  public static boolean openPromotionSettings(Context context) {
    // Returns false before Android 16 or when no activity resolves; NEW_TASK is required because
    // the context may not be an Activity.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return false;
    Intent settings =
        new Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (settings.resolveActivity(context.getPackageManager()) == null) return false;
    context.startActivity(settings);
    return true;
  }

  public enum Capability {
    FALLBACK_ONGOING,
    ELIGIBLE,
    PROMOTION_DISABLED,
  }

  /** Touches only Android 16-only APIs after the caller has verified Build.VERSION_CODES.BAKLAVA. */
  @RequiresApi(Build.VERSION_CODES.BAKLAVA)
  private static final class Api36 {
    static boolean canPostPromotedNotifications(NotificationManager manager) {
      return manager.canPostPromotedNotifications();
    }

    static boolean hasPromotableCharacteristics(Notification notification) {
      return notification.hasPromotableCharacteristics();
    }
  }
}
