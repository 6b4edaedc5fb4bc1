/*
 * Exposes the OpenPush Android SDK to Unity as static calls that take and return strings, JSON
 * text or primitives, converting through OpenPushUnityJson. initialize stores the credential and a
 * weak activity reference, adds the SDK listeners once and then starts the SDK. Every listener
 * funnels into emit, which hands the event to the current OpenPushUnityListener or queues up to
 * fifty of them until setListener drains the queue. Foreground events pass through onForeground,
 * which on a non-main thread opens an id in DECISIONS and blocks until Unity completes it through
 * the object returned by foregroundCompletion, or the wait ends. Permission answers combine the
 * SDK's state with a flag kept in private shared preferences.
 */
package ai.openpush.unity;

import ai.openpush.android.ForegroundEvent;
import ai.openpush.android.OpenPush;
import ai.openpush.android.inappmessages.OpenPushInAppMessages;
import ai.openpush.android.liveupdates.OpenPushLiveUpdates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Unity native bridge for the OpenPush Android SDK, exposed as static string-in/string-out calls.
 *
 * <p>Events from {@link OpenPush} and the in-app message singleton are forwarded to {@link
 * OpenPushUnityListener} as {@code (eventType, payloadJson)} pairs; events raised while no
 * listener is set are queued. Foreground notifications raised off the main thread carry a
 * completion id and wait briefly for Unity's decision.
 */
public final class OpenPushUnityBridge {

    /**
     * How long onForeground waits in DECISIONS.await on a non-main thread; a false result from
     * that call makes it call preventDefault on the SDK event.
     */
    static final long FOREGROUND_DECISION_TIMEOUT_MS = 1_000L;

    /**
     * Guards listener and QUEUED together, so an emit racing a setListener either sees the new
     * listener or queues before the drain copies the queue.
     */
    private static final Object LOCK = new Object();
    private static final String TAG = "OpenPush";
    /**
     * When the queue is full, emit drops the oldest entry before appending, so the 51st event with
     * no listener evicts the first.
     */
    private static final int MAX_QUEUED_EVENTS = 50;
    /**
     * Preferences file and key recording that Unity reported a permission result; written by
     * onPermissionResult and read by permissionAsked.
     */
    private static final String PREFS = "openpush.unity";
    private static final String PERMISSION_ASKED_KEY = "permissionRequested";
    /**
     * Pending {type, payloadJson} pairs in arrival order; touched only while holding LOCK.
     */
    private static final ArrayDeque<String[]> QUEUED = new ArrayDeque<>();
    /**
     * Lets installHooks add the SDK observers once, even when initialize is called repeatedly.
     */
    private static final AtomicBoolean HOOKS_INSTALLED = new AtomicBoolean(false);
    /**
     * One instance shared between onForeground, which opens and awaits ids, and Unity, which gets
     * it from foregroundCompletion to complete them.
     */
    private static final OpenPushUnityForegroundDecisions DECISIONS =
            new OpenPushUnityForegroundDecisions();
    /**
     * Per-thread flag that is true only while processForeground's SDK call runs, so onForeground
     * on that thread ignores the event Unity itself submitted; every thread starts at false.
     */
    private static final ThreadLocal<Boolean> HOST_DRIVEN_FOREGROUND =
            new SupplierThreadLocal(() -> Boolean.FALSE);

    /**
     * Read without LOCK in onForeground as a quick check; changed only in setListener under LOCK.
     */
    private static volatile OpenPushUnityListener listener;
    /**
     * True only when initialize saw a debuggable app; gates echoing SDK log lines to logcat.
     */
    private static volatile boolean logcat;
    /**
     * Read by the provider lambda passed to OpenPush.initialize each time it is called, so
     * setCredential takes effect without reinitializing.
     */
    private static volatile String credential;
    /**
     * Null until initialize receives a non-null owner; while null, permissionAsked reports false
     * and onPermissionResult saves nothing.
     */
    private static volatile Context appContext;
    // Held weakly so the static bridge does not keep the activity alive.
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private OpenPushUnityBridge() {}

    /** Sets the listener and delivers the events queued while none was set. */
    public static void setListener(OpenPushUnityListener next) {
        // Copies and clears the queue under the lock but delivers after releasing it, so Unity
        // callbacks never run while LOCK is held.
        ArrayDeque<String[]> pending;
        synchronized (LOCK) {
            listener = next;
            pending = new ArrayDeque<>(QUEUED);
            QUEUED.clear();
        }
        // Setting null still clears the queue, so events pending at that moment are discarded and
        // later ones queue again.
        if (next == null) {
            return;
        }
        for (String[] event : pending) {
            deliver(next, event[0], event[1]);
        }
    }

    /**
     * Delivers to the current listener outside the lock, or queues the event when none is set.
     */
    static void emit(String type, String payloadJson) {
        OpenPushUnityListener current;
        synchronized (LOCK) {
            current = listener;
            if (current == null) {
                if (QUEUED.size() == MAX_QUEUED_EVENTS) {
                    QUEUED.removeFirst();
                }
                QUEUED.addLast(new String[]{type, payloadJson});
                return;
            }
        }
        deliver(current, type, payloadJson);
    }

    /**
     * Catches every Throwable, so a failing Unity callback neither escapes into the SDK thread
     * that raised the event nor stops setListener from delivering the rest of the queue.
     */
    private static void deliver(OpenPushUnityListener target, String type, String payloadJson) {
        try {
            target.onEvent(type, payloadJson);
        } catch (Throwable t) {
            Log.w(TAG, "Unity listener threw on " + type + ": " + t);
        }
    }

    /**
     * compareAndSet lets exactly one caller proceed; later calls return without adding duplicate
     * observers.
     */
    private static void installHooks() {
        if (!HOOKS_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // Each observer returns Unit.INSTANCE because these are Kotlin function types called from
        // Java; log lines are emitted to Unity always and echoed to logcat only when logcat is
        // set.
        OpenPush.setOnLog(message -> {
            if (logcat) {
                Log.i(TAG, message);
            }
            emit("log", OpenPushUnityJson.message(message));
            return Unit.INSTANCE;
        });
        OpenPush.setOnRegistered(() -> {
            emit("registered", "{}");
            return Unit.INSTANCE;
        });
        OpenPush.setOnRegistrationFailed(error -> {
            emit("registration_failed", OpenPushUnityJson.message(error));
            return Unit.INSTANCE;
        });
        OpenPush.setOnIdentityVerificationRequired(externalId -> {
            emit("identity_verification_required", OpenPushUnityJson.externalId(externalId));
            return Unit.INSTANCE;
        });
        OpenPush.PushSubscription.addChangeObserver(change -> {
            emit("push_subscription", OpenPushUnityJson.subscriptionChange(change));
            return Unit.INSTANCE;
        });
        OpenPush.Notifications.addPermissionObserver(granted -> {
            emit("permission", OpenPushUnityJson.permission(granted));
            return Unit.INSTANCE;
        });
        // Foreground events go through onForeground rather than straight to emit, because they may
        // need a blocking decision.
        OpenPush.Notifications.addForegroundLifecycleListener(event -> {
            onForeground(event);
            return Unit.INSTANCE;
        });
        OpenPush.Notifications.addBackgroundMessageListener(event -> {
            emit("background", OpenPushUnityJson.background(event));
            return Unit.INSTANCE;
        });
        OpenPush.Notifications.addClickListener(event -> {
            emit("click", OpenPushUnityJson.click(event));
            return Unit.INSTANCE;
        });
        OpenPushInAppMessages.addLifecycleListener(event -> {
            emit("iam_lifecycle", OpenPushUnityJson.iamLifecycle(event));
            return Unit.INSTANCE;
        });
        OpenPushInAppMessages.addClickListener(event -> {
            emit("iam_click", OpenPushUnityJson.iamClick(event));
            return Unit.INSTANCE;
        });
    }

    /**
     * Forwards SDK foreground events to Unity. Messages passed in through
     * {@link #processForeground} are skipped. On the main thread the event is only reported;
     * elsewhere it waits briefly for Unity's decision.
     */
    private static void onForeground(ForegroundEvent event) {
        // Skips the event that processForeground is handing to the SDK on this thread.
        if (Boolean.TRUE.equals(HOST_DRIVEN_FOREGROUND.get())) {
            return;
        }
        // With no listener nobody could complete a decision, so the event is neither queued nor
        // prevented.
        if (listener == null) {
            return;
        }
        // The main thread must not block waiting for Unity, so there the payload carries a null
        // completion_id and the method returns at once.
        boolean onMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (onMainThread) {
            emit("foreground", OpenPushUnityJson.foreground(event, null));
            return;
        }
        // The id is opened before the event is emitted, so it already exists by the time Unity
        // tries to complete it.
        String id = DECISIONS.open();
        emit("foreground", OpenPushUnityJson.foreground(event, id));
        if (!DECISIONS.await(id, FOREGROUND_DECISION_TIMEOUT_MS)) {
            event.preventDefault();
        }
    }

    /** Stores the credential and activity, installs the event hooks and initializes the SDK. */
    public static void initialize(
            Activity owner,
            String appId,
            String appGroup,
            String baseUrl,
            String wrapperVersion,
            String apiCredential) {
        // Stored before OpenPush.initialize so the credential lambda already returns it if the SDK
        // asks during initialization.
        credential = apiCredential;
        // A null owner keeps the previously stored activity and application context.
        if (owner != null) {
            activity = new WeakReference<>(owner);
            appContext = owner.getApplicationContext();
        }
        Context ctx = appContext;
        // Stays false when no context has ever been stored.
        logcat = ctx != null && debuggable(ctx.getApplicationInfo().flags);
        OpenPush.setSdkWrapper(wrapperVersion);
        // Observers are added before the SDK starts, so callbacks raised during initialization
        // already reach emit.
        installHooks();
        OpenPush.initialize(owner, appId, appGroup, baseUrl, () -> credential);
    }

    /** Replaces the credential handed to the SDK's credential provider. */
    public static void setCredential(String apiCredential) {
        credential = apiCredential;
    }

    public static boolean isInitialized() {
        return OpenPush.isInitialized();
    }

    public static String sdkVersion() {
        return OpenPush.getSdkVersion();
    }

    /** Current push token as reported by the SDK. */
    public static String currentToken() {
        return OpenPush.getCurrentToken();
    }

    public static void register(String externalId, String email) {
        // A null or empty email selects the single-argument register.
        if (email == null || email.isEmpty()) {
            OpenPush.register(externalId);
        } else {
            OpenPush.register(externalId, email);
        }
    }

    /** Reports a delivery receipt; the callback receives "{}" once it completes. */
    public static void receipt(String messageId, String receiptType, OpenPushUnityCallback result) {
        // The SDK's completion carries no outcome, so Unity always receives "{}"; a null callback
        // is allowed and skipped.
        OpenPush.receipt(messageId, receiptType, () -> {
            if (result != null) {
                result.onResult("{}");
            }
            return Unit.INSTANCE;
        });
    }

    public static void trackEvent(String name, String propertiesJson) {
        // Null, empty or malformed properties become an empty map; JSON nulls are kept as null
        // values.
        OpenPush.trackEvent(name, OpenPushUnityJson.objectMap(propertiesJson), null);
    }

    public static void login(String externalId, String token, OpenPushUnityCallback result) {
        // The outcome is flattened by OpenPushUnityJson.identity; a null callback drops it.
        OpenPush.login(externalId, token, outcome -> {
            if (result != null) {
                result.onResult(OpenPushUnityJson.identity(outcome));
            }
            return Unit.INSTANCE;
        });
    }

    public static void logout(OpenPushUnityCallback result) {
        OpenPush.logout(outcome -> {
            if (result != null) {
                result.onResult(OpenPushUnityJson.identity(outcome));
            }
            return Unit.INSTANCE;
        });
    }

    public static void onAppForegrounded() {
        OpenPush.onAppForegrounded();
    }

    public static void clearToken() {
        OpenPush.clearToken();
    }

    public static void addTags(String json) {
        // Values are stringified and JSON nulls dropped; unparseable input adds nothing.
        OpenPush.User.addTags(OpenPushUnityJson.stringMap(json));
    }

    public static void removeTags(String json) {
        OpenPush.User.removeTags(OpenPushUnityJson.stringList(json));
    }

    public static String getTags() {
        // A null map from the SDK is returned as "{}".
        return OpenPushUnityJson.fromStringMap(OpenPush.User.getTags());
    }

    public static void addAliases(String json) {
        OpenPush.User.addAliases(OpenPushUnityJson.stringMap(json));
    }

    public static void removeAliases(String json) {
        OpenPush.User.removeAliases(OpenPushUnityJson.stringList(json));
    }

    /** Current external id as reported by the SDK. */
    public static String externalId() {
        return OpenPush.User.getExternalId();
    }

    public static void addSms(String number) {
        OpenPush.User.addSms(number);
    }

    public static void removeSms(String number) {
        OpenPush.User.removeSms(number);
    }

    public static void addWhatsApp(String number) {
        OpenPush.User.addWhatsApp(number);
    }

    public static void removeWhatsApp(String number) {
        OpenPush.User.removeWhatsApp(number);
    }

    public static void addEmail(String email) {
        OpenPush.User.addEmail(email);
    }

    public static void removeEmail(String email) {
        OpenPush.User.removeEmail(email);
    }

    public static void verifyStart(
            String identity,
            String value,
            String channelWire,
            OpenPushUnityCallback result) {
        OpenPushUnityPhoneCodes.start(value, channelWire, null, result);
    }

    public static void verifyCheck(String verificationId, String code, OpenPushUnityCallback result) {
        OpenPushUnityPhoneCodes.check(verificationId, code, result);
    }

    public static void verifyResend(
            String verificationId,
            String channelWire,
            OpenPushUnityCallback result) {
        OpenPushUnityPhoneCodes.resend(verificationId, channelWire, result);
    }

    /**
     * Current push subscription as a JSON object ({@code id}, {@code token}, {@code opted_in}),
     * plus a {@code status} while the permission is unanswered but still requestable.
     */
    public static String subscription() {
        // Example: permission not granted, canRequestPermission true and the flag already saved
        // gives status -19; a granted permission adds no status field.
        boolean granted = OpenPush.Notifications.getPermission();
        boolean rationale = !granted && canRequestPermission();
        Integer status = OpenPushUnityJson.unansweredStatus(
                granted,
                rationale,
                permissionAsked());
        return OpenPushUnityJson.subscription(OpenPush.LivePushSubscription.snapshot(), status);
    }

    public static void optIn() {
        OpenPush.PushSubscription.optIn();
    }

    public static void optOut() {
        OpenPush.PushSubscription.optOut();
    }

    public static boolean permission() {
        return OpenPush.Notifications.getPermission();
    }

    // Once the prompt was shown, it can only be requested again while the OS still offers
    // a rationale.
    public static boolean canRequestPermission() {
        // Trace: the SDK says no gives false; never asked gives true; asked gives the activity's
        // rationale answer, or false once the activity has been collected.
        if (!OpenPush.Notifications.getCanRequestPermission()) {
            return false;
        }
        if (!permissionAsked()) {
            return true;
        }
        Activity host = activity.get();
        return host != null && host.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static boolean permissionAsked() {
        Context ctx = appContext;
        // Reports false when no context is stored.
        return ctx != null
                && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PERMISSION_ASKED_KEY, false);
    }

    /** Called with the result of Unity's POST_NOTIFICATIONS request. */
    public static void onPermissionResult(boolean granted) {
        Context ctx = appContext;
        if (ctx != null) {
            // apply updates the in-memory preferences at once, so a canRequestPermission right
            // after this already takes the rationale path.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PERMISSION_ASKED_KEY, true)
                    .apply();
        }
        // The boolean is converted to the PackageManager grant constants and passed as a
        // one-element results array.
        OpenPush.Notifications.onPermissionResult(
                9110,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        OpenPush.onAppForegrounded();
    }

    /** Opens the OS notification settings screen for this app, or its app details screen. */
    public static void openNotificationSettings(Activity owner) {
        // A null owner opens nothing.
        if (owner == null) {
            return;
        }
        try {
            Intent intent =
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, owner.getPackageName());
            owner.startActivity(intent);
        } catch (RuntimeException noNotificationSettings) {
            owner.startActivity(
                    new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", owner.getPackageName(), null)));
        }
    }

    public static void clearAll() {
        OpenPush.Notifications.clearAll();
    }

    /** Removes the notification whose id is the tag's hash code. */
    public static void remove(String tag) {
        if (tag != null) {
            // Example: tag "a" removes notification id 97; a null tag does nothing.
            OpenPush.Notifications.remove(tag.hashCode());
        }
    }

    public static void processClick(String dataJson) {
        OpenPush.Notifications.processClick(OpenPushUnityJson.stringMap(dataJson));
    }

    /** Processes a foreground message handed in by Unity; the foreground hook skips it. */
    public static void processForeground(String dataJson) {
        HOST_DRIVEN_FOREGROUND.set(Boolean.TRUE);
        try {
            OpenPush.Notifications.processForegroundMessage(OpenPushUnityJson.stringMap(dataJson));
        } finally {
            // Reset in finally, so an exception from the SDK cannot leave the flag set and silence
            // later foreground events on this thread.
            HOST_DRIVEN_FOREGROUND.set(Boolean.FALSE);
        }
    }

    public static boolean beginReceived(String dataJson) {
        return OpenPush.Notifications.beginReceived(OpenPushUnityJson.stringMap(dataJson));
    }

    public static void finishReceived(String dataJson, boolean succeeded) {
        OpenPush.Notifications.finishReceived(OpenPushUnityJson.stringMap(dataJson), succeeded);
    }

    public static void processDisplayed(String dataJson) {
        OpenPush.Notifications.processDisplayed(OpenPushUnityJson.stringMap(dataJson));
    }

    /** Handle through which Unity completes pending foreground decisions. */
    public static OpenPushUnityCompletion foregroundCompletion() {
        // The same instance onForeground uses, so ids emitted as completion_id can be completed
        // through it.
        return DECISIONS;
    }

    public static void setPaused(boolean paused) {
        OpenPushInAppMessages.setPaused(paused);
    }

    public static boolean isPaused() {
        return OpenPushInAppMessages.getPaused();
    }

    public static void addTriggers(String json) {
        // Unlike trackEvent, null values are dropped at every object level.
        OpenPushInAppMessages.addTriggers(OpenPushUnityJson.nonNullObjectMap(json));
    }

    public static void removeTriggers(String json) {
        OpenPushInAppMessages.removeTriggers(OpenPushUnityJson.stringList(json));
    }

    public static void clearTriggers() {
        OpenPushInAppMessages.clearTriggers();
    }

    public static void fetch() {
        OpenPushInAppMessages.fetch();
    }

    /**
     * Handles a Live Update payload.
     *
     * @param context   Any context; its application context is used.
     * @param json      The Live Update payload as a JSON string.
     * @param messageId The message id, or null/empty for none.
     * @return The outcome's name, or "UNSUPPORTED" without a context.
     */
    public static String handleLiveUpdate(Context context, String json, String messageId) {
        if (context == null) {
            return "UNSUPPORTED";
        }

        // An empty messageId is passed as null; the returned string is the name of the enum the
        // SDK returns.
        return OpenPushLiveUpdates.handle(
                        context.getApplicationContext(),
                        OpenPushUnityJson.stringMap(json),
                        messageId == null || messageId.isEmpty() ? null : messageId)
                .name();
    }

    /**
     * Returns the device's Live Update capability.
     *
     * @param context Any context; its application context is used.
     * @return The capability's name, or "UNSUPPORTED" without a context.
     */
    public static String liveUpdateCapability(Context context) {
        if (context == null) {
            return "UNSUPPORTED";
        }

        return OpenPushLiveUpdates.capability(context.getApplicationContext()).name();
    }

    /**
     * Opens the promotion settings UI.
     *
     * @param context The context used to open the settings.
     * @return {@code false} without a context, otherwise the SDK's result.
     */
    public static boolean openPromotionSettings(Context context) {
        if (context == null) {
            return false;
        }

        // Unlike the Live Update calls above, the given context is passed through as is, not its
        // application context.
        return OpenPushLiveUpdates.openPromotionSettings(context);
    }

    static boolean debuggable(int applicationFlags) {
        // Package-visible bit test; any flags value with FLAG_DEBUGGABLE set gives true.
        return (applicationFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
