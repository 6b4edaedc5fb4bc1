/*
 * Keeps one push subscription per app process and mirrors it to the server. Each change (identity,
 * tags, channels, opt-in, permission or token) is saved to shared preferences, or to memory fields
 * before a context exists, and then triggers a full re-registration. Registrations run one after
 * another on a single-threaded IO dispatcher. Delivery receipts are queued and sent to
 * `/v1/ingest` in batches, and receipts that arrive before the app id and token are known are
 * staged. Every network call goes through OpenPushBridge.request, and its status 0 is treated as
 * no answer.
 */
package ai.openpush.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** A rendered notification action from `op_actions`. */
data class OpenPushAction(val id: String, val label: String, val icon: String, val systemIcon: Boolean)

/** The parsed `/v1/register` answer. */
data class RegistrationAck(
    val id: String?,
    val identityRejected: String?,
    val aliasesRefused: List<String> = emptyList(),
    val status: Int? = null,
    val notCollected: List<String> = emptyList(),
)

/** Outcome of [OpenPush.login] and [OpenPush.logout]. */
sealed class IdentityResult {
    /**
     * Returned when the registration gets a 2xx answer and the answer carries no identity
     * rejection.
     */
    object Success : IdentityResult()
    /**
     * Carries the server's rejection note; the subscription id is not updated in this case.
     */
    data class IdentityRejected(val note: String) : IdentityResult()
    /**
     * Returned when the SDK is not initialized or the server answers with a non-2xx status or not
     * at all.
     */
    data class Failed(val message: String) : IdentityResult()
}

/**
 * The SDK's entry point. The host hands in the app id, the server's base URL and a provider that
 * returns the push token; every change of the user or the subscription re-registers the whole
 * state on `/v1/register`, and receipts are queued in [ReceiptQueue] and sent to `/v1/ingest`.
 */
object OpenPush {
    /**
     * Reported to the server through sdkVersion.
     */
    private const val VERSION = "1.0.0"
    /**
     * Name of the preferences file that holds the identity, the user state and the opt-in flag.
     */
    private const val PREFS = "ai.openpush.android"

    /**
     * Hooks for the host; registerNow calls the last three and runs on the IO dispatcher, not the
     * main thread.
     */
    @JvmStatic var onLog: (String) -> Unit = {}
    @JvmStatic var onRegistered: () -> Unit = {}
    @JvmStatic var onRegistrationFailed: (String) -> Unit = {}
    @JvmStatic var onIdentityVerificationRequired: (String) -> Unit = {}

    /**
     * Appended to sdkVersion when set, so for "unity/2022.3" the server sees "android/1.0.0
     * unity/2022.3".
     */
    @Volatile private var wrapper: String? = null
    /**
     * Stays false until initialize finishes; until then registerAsync does nothing and
     * LivePushSubscription.snapshot returns null.
     */
    @Volatile private var initialized = false
    /**
     * Application context taken from the activity; while it is null prefs() returns null and the
     * memory fields below are used instead.
     */
    @Volatile internal var context: Context? = null
    /**
     * Held weakly so the SDK does not keep a finished activity alive; processClick prefers it for
     * starting the launch URL.
     */
    @Volatile internal var activity = WeakReference<Activity>(null)
    @Volatile internal var appId: String? = null
    @Volatile private var appGroup: String? = null
    @Volatile internal var baseUrl: String? = null
    /**
     * Called on every read of currentToken, so the token is never cached here.
     */
    @Volatile private var credential: () -> String? = { null }
    /** The token that [clearToken] dropped; forgotten once the credential gives another. */
    @Volatile private var clearedToken: String? = null
    /**
     * Taken from the last successful registration answer, and may be null if that answer has no
     * id.
     */
    @Volatile internal var subscriptionId: String? = null
    @Volatile private var queue: ReceiptQueue? = null

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Registrations run one at a time, in the order they were asked for. */
    private val serial = Dispatchers.IO.limitedParallelism(1)
    /**
     * Takes prefs as a lambda so the store is looked up when used, after initialize has set the
     * context.
     */
    private val staged = PendingReceipts({ prefs() }, now = System::currentTimeMillis)

    /**
     * Returns null until initialize has received an activity.
     */
    internal fun prefs(): SharedPreferences? = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic fun setSdkWrapper(wrapper: String?) { this.wrapper = wrapper }

    @JvmStatic val sdkVersion: String get() = wrapper?.let { "android/$VERSION $it" } ?: "android/$VERSION"

    @JvmStatic fun isInitialized(): Boolean = initialized

    @JvmStatic
    val currentToken: String?
        get() {
            // A credential that throws or returns an empty string counts as no token.
            val token = runCatching { credential() }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
            // A token equal to the one clearToken dropped stays hidden. When any other token is
            // seen, the dropped one is forgotten, so if the old value comes back later it is
            // accepted again.
            if (token == clearedToken) return null
            clearedToken = null
            return token
        }

    @JvmStatic
    fun initialize(activity: Activity?, appId: String, appGroup: String?, baseUrl: String, credential: () -> String?) {
        // A null activity leaves the earlier context and activity in place and only updates the
        // settings.
        if (activity != null) {
            // The user kept in memory belongs to the context it was made in; another one starts from its own store.
            if (context != null && context !== activity.applicationContext) {
                memoryUser = JSONObject()
                memoryExternalId = null
                memoryEmail = null
                memoryIdentityToken = null
            }
            this.activity = WeakReference(activity)
            context = activity.applicationContext
        }
        // Records the permission at start so recheckPermission only reports later changes.
        Notifications.knownPermission = Notifications.permission
        this.appId = appId
        this.appGroup = appGroup
        this.baseUrl = baseUrl.trimEnd('/')
        this.credential = credential
        // Built from the preferences available now; with no context, prefs() gives null here.
        queue = ReceiptQueue(prefs(), "openpush.receipts", "openpush.sentReceipts", System::currentTimeMillis)
        initialized = true
        // The first registration, followed by an attempt to send any receipts left from earlier
        // runs or staged before initialization.
        registerAsync()
        scope.launch { drainAll() }
    }

    @JvmStatic fun register(externalId: String?) = register(externalId, null)

    @JvmStatic
    fun register(externalId: String?, email: String?) {
        // saveIdentity's default keeps the stored identity token only when the external id is
        // unchanged.
        saveIdentity(externalId, email)
        registerAsync()
    }

    @JvmStatic
    fun login(externalId: String, identityToken: String?, callback: (IdentityResult) -> Unit) {
        // The token is also passed explicitly so this registration sends exactly the one given;
        // the callback runs on an IO thread once the server has answered.
        saveIdentity(externalId, null, identityToken)
        scope.launch(serial) { callback(registerNow(identityToken)) }
    }

    @JvmStatic
    fun logout(callback: (IdentityResult) -> Unit) {
        // The email argument is null, so the stored email is kept; only the external id and
        // identity token are cleared.
        saveIdentity(null, null, null)
        scope.launch(serial) { callback(registerNow()) }
    }

    /** Tells the server that the current token is gone, and forgets it until the credential changes. */
    @JvmStatic
    fun clearToken() {
        // Does nothing when there is no token now.
        val token = currentToken ?: return
        // Set before the registration so later currentToken reads already hide the token. This is
        // also why the token is passed explicitly, since the default would now be null.
        clearedToken = token
        // optedIn = false reports the dropped token as not opted in, without changing the stored
        // opt-in flag.
        scope.launch(serial) { registerNow(token = token, optedIn = false) }
    }

    @Volatile private var memoryExternalId: String? = null
    @Volatile private var memoryEmail: String? = null
    @Volatile private var memoryIdentityToken: String? = null

    /** Keeps the external id with its identity token; another external id drops the token unless one comes with it. */
    private fun saveIdentity(externalId: String?, email: String?, identityToken: String? = identityToken().takeIf { externalId == externalId() }) {
        memoryExternalId = externalId
        memoryIdentityToken = identityToken
        if (email != null) memoryEmail = email
        // Android's putString with a null value removes the key. The inner apply is Kotlin's scope
        // function and adds the email only when given; the outer apply() writes the edit
        // asynchronously.
        prefs()?.edit()?.putString("external_id", externalId)?.putString("identity_token", identityToken)
            ?.apply { if (email != null) putString("email", email) }?.apply()
    }

    /**
     * The stored value wins over memory; memory only matters when there are no preferences.
     */
    internal fun externalId(): String? = prefs()?.getString("external_id", null) ?: memoryExternalId

    private fun identityToken(): String? = prefs()?.getString("identity_token", null) ?: memoryIdentityToken

    internal fun registerAsync() {
        if (!initialized) return
        // Coroutines on the single-threaded dispatcher never overlap, so two registrations cannot
        // race on subscriptionId or the callbacks.
        scope.launch(serial) { registerNow() }
    }

    /** Sends the whole subscription state and reports the answer through the callbacks. */
    private fun registerNow(identityToken: String? = identityToken(), token: String? = currentToken, optedIn: Boolean = true): IdentityResult {
        val app = appId ?: return IdentityResult.Failed("OpenPush is not initialized")
        val externalId = externalId()
        val body = JSONObject()
            .put("app", app).put("app_group", appGroup ?: JSONObject.NULL)
            .put("token", token ?: JSONObject.NULL)
            .put("external_id", externalId ?: JSONObject.NULL)
            .put("identity_token", identityToken ?: JSONObject.NULL)
            .put("email", prefs()?.getString("email", null) ?: memoryEmail ?: JSONObject.NULL)
            .put("opted_in", optedIn && optedIn())
            .put("permission", Notifications.permission)
            .apply { val user = userState(); for (k in USER_KEYS) put(k, user.opt(k) ?: JSONObject.NULL) }
            .put("sdk", sdkVersion)
        val response = OpenPushBridge.request("POST", "/v1/register", body.toString())
        if (response.status !in 200..299) {
            // Status 0 means the bridge got no answer, and its body holds the reason, for example
            // "registration failed — connect timed out".
            val message = if (response.status == 0) "registration failed — ${response.body}" else "registration failed (${response.status})"
            onRegistrationFailed(message)
            return IdentityResult.Failed(message)
        }
        // A missing body is parsed as an empty string.
        val ack = OpenPushPayload.registrationAck(response.body ?: "")
        // On rejection the function returns early, so subscriptionId and onRegistered are left
        // untouched; the host is only told when there is an external id to verify.
        ack.identityRejected?.let { note ->
            if (externalId != null) onIdentityVerificationRequired(externalId)
            return IdentityResult.IdentityRejected(note)
        }
        // Refused aliases, uncollected fields and the status are only logged; the registration
        // still counts as success.
        ack.aliasesRefused.forEach { onLog("alias $it refused — another subscription holds it") }
        ack.notCollected.forEach { onLog("$it not collected — malformed") }
        ack.status?.let { onLog("registration status: ${OpenPushPayload.statusName(it)}") }
        subscriptionId = ack.id
        onRegistered()
        return IdentityResult.Success
    }

    /**
     * User-state keys copied into every registration body.
     */
    private val USER_KEYS = listOf("tags", "aliases", "sms", "whatsapp", "emails")
    /**
     * Fallback user state when there are no preferences; editUser also keeps it updated when
     * preferences exist.
     */
    @Volatile private var memoryUser = JSONObject()

    /**
     * Defaults to opted in when nothing is stored or there is no context.
     */
    internal fun optedIn(): Boolean = prefs()?.getBoolean("opted_in", true) ?: true

    /** The user's tags, aliases and channels, kept in preferences as one JSON object. */
    private fun userState(): JSONObject = prefs()?.getString("user", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: JSONObject(memoryUser.toString())

    /** Changes the user's state, saves it and re-registers. */
    private fun editUser(change: (JSONObject) -> Unit) {
        // The lock makes read, change and write one step, so two concurrent tag edits cannot
        // overwrite each other; the registration is started outside the lock.
        synchronized(this) {
            val state = userState()
            change(state)
            memoryUser = state
            prefs()?.edit()?.putString("user", state.toString())?.apply()
        }
        registerAsync()
    }

    /** Queues a receipt and sends it; before the app id and token are known it is staged. */
    @JvmStatic
    fun receipt(messageId: String, type: String, completion: () -> Unit) {
        val app = appId
        val token = currentToken
        val q = queue
        // If the app id, token or queue is missing, the receipt is staged and completion runs at
        // once, before anything is sent.
        if (app == null || token == null || q == null) {
            staged.stage(type, messageId)
            completion()
            return
        }
        q.enqueue(type, messageId, token, app)
        // completion runs after the drain attempt, whether or not the batch was sent.
        scope.launch {
            drainAll()
            completion()
        }
    }

    /** Moves staged receipts into the queue and sends every batch; true when nothing is left. */
    @JvmStatic
    fun drainAll(): Boolean {
        // Before initialize there is no queue, so the result only reflects staged receipts.
        val q = queue ?: return !hasPendingWork()
        val app = appId
        val token = currentToken
        // Staged receipts get the current token and app id only when both are known; otherwise
        // they stay staged.
        if (app != null && token != null) staged.drain { q.enqueue(it.type, it.messageId, token, app) }
        while (true) {
            val batch = q.nextBatch()
            if (batch.isEmpty()) break
            // The whole batch is sent under the token and app id of its first entry.
            val body = OpenPushPayload.receiptBody(batch.map { it.type to it.messageId }, batch[0].token, batch[0].appId)
            val response = OpenPushBridge.request("POST", "/v1/ingest", body)
            when {
                response.status in 200..299 -> q.markSent(batch)
                // Status 0 (no answer) stops draining and schedules a job that retries later; a
                // server error also stops draining but schedules nothing. The two cases pass
                // different flags to markFailed.
                response.status == 0 -> {
                    q.markFailed(batch, false)
                    context?.let(OpenPushSyncJobService::schedule)
                    break
                }
                else -> {
                    q.markFailed(batch, true)
                    break
                }
            }
        }
        return !hasPendingWork()
    }

    /**
     * True when either the queue or the staged store still holds receipts.
     */
    @JvmStatic fun hasPendingWork(): Boolean = (queue?.size ?: 0) > 0 || staged.size > 0

    /** Sends one custom event to `/v1/ingest`. */
    @JvmStatic
    fun trackEvent(name: String, properties: Map<String, Any?>, completion: (() -> Unit)?) {
        val app = appId
        val token = currentToken
        // Events are not queued; without an app id or token they are dropped after a log line.
        if (app == null || token == null) {
            onLog("event $name not sent — app id or provider token is unavailable")
            completion?.invoke()
            return
        }
        scope.launch {
            val event = JSONObject().put("type", "event").put("app", app).put("token", token)
                .put("name", name).put("properties", JSONObject(properties))
            val response = OpenPushBridge.request("POST", "/v1/ingest", JSONObject().put("events", JSONArray().put(event)).toString())
            if (response.status !in 200..299) onLog("✗ event $name failed (${response.status})")
            completion?.invoke()
        }
    }

    /** Reports an app session to `/v1/app-session`. */
    @JvmStatic
    fun onAppForegrounded() {
        // The session is reported only when a token exists; the permission is always rechecked,
        // because the user may have changed it while the app was away.
        currentToken?.let { token ->
            scope.launch { OpenPushBridge.request("POST", "/v1/app-session", OpenPushPayload.appSessionBody(token)) }
        }
        Notifications.recheckPermission()
    }

    /** Push messages: display, receipts and the listeners that hear of them. */
    object Notifications {
        const val DEFAULT_CHANNEL = "openpush_default"
        private val foregroundListeners = CopyOnWriteArrayList<(ForegroundEvent) -> Unit>()
        private val backgroundListeners = CopyOnWriteArrayList<(BackgroundMessageEvent) -> Unit>()
        private val clickListeners = CopyOnWriteArrayList<(ClickEvent) -> Unit>()
        /**
         * Message ids already handled by beginReceived. Nothing here removes ids, so each id is
         * accepted once per process.
         */
        private val received = Collections.synchronizedSet(LinkedHashSet<String>())

        private val permissionObservers = CopyOnWriteArrayList<(Boolean) -> Unit>()

        /** Whether notifications may be shown. */
        @JvmStatic val permission: Boolean
            get() = context?.let { NotificationManagerCompat.from(it).areNotificationsEnabled() } ?: false

        /** The runtime permission can be asked for (API 33+) and is not granted yet. */
        @JvmStatic val canRequestPermission: Boolean
            get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permission

        @JvmStatic fun addPermissionObserver(observer: (Boolean) -> Unit) { permissionObservers += observer }

        /**
         * Null until initialize records the first value.
         */
        @Volatile internal var knownPermission: Boolean? = null

        /** Tells the observers and re-registers when the permission changed since it was last seen. */
        internal fun recheckPermission() {
            val now = permission
            val before = knownPermission
            knownPermission = now
            // A null previous value only records the current one, so the first check never
            // notifies or re-registers.
            if (before != null && before != now) {
                permissionObservers.forEach { it(now) }
                registerAsync()
            }
        }

        /** The answer to the permission request: observers hear it and the state is re-registered. */
        @JvmStatic
        fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
            // An empty result array counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            knownPermission = granted
            permissionObservers.forEach { it(granted) }
            registerAsync()
        }

        @JvmStatic fun addForegroundLifecycleListener(listener: (ForegroundEvent) -> Unit) { foregroundListeners += listener }
        @JvmStatic fun addBackgroundMessageListener(listener: (BackgroundMessageEvent) -> Unit) { backgroundListeners += listener }
        @JvmStatic fun addClickListener(listener: (ClickEvent) -> Unit) { clickListeners += listener }

        /** Tells the foreground listeners, then posts the notification unless one of them prevented it. */
        @JvmStatic
        fun processForegroundMessage(data: Map<String, String>) {
            val notification = OpenPushNotification.fromData(data)
            val event = ForegroundEvent(notification.messageId, notification, data)
            foregroundListeners.forEach { it(event) }
            // A listener can set prevented to stop the notification from being posted; in that
            // case no receipt is sent either.
            if (event.prevented) return
            // The "displayed" receipt is sent only when the post succeeded and the message has an
            // id.
            if (post(notification, data)) notification.messageId?.let { receipt(it, "displayed") {} }
        }

        /** True the first time an OpenPush message arrives; tells the background listeners. */
        @JvmStatic
        fun beginReceived(data: Map<String, String>): Boolean {
            // Data without an OpenPush message id is treated as someone else's message and returns
            // false.
            val messageId = OpenPushPayload.messageId(data) ?: return false
            if (!received.add(messageId)) return false
            val event = BackgroundMessageEvent(messageId, OpenPushNotification.fromData(data), data)
            backgroundListeners.forEach { it(event) }
            return true
        }

        @JvmStatic
        fun finishReceived(data: Map<String, String>, succeeded: Boolean) {
            // The "received" receipt is sent only when the host reports success.
            if (succeeded) OpenPushPayload.messageId(data)?.let { receipt(it, "received") {} }
        }

        @JvmStatic
        fun processDisplayed(data: Map<String, String>) {
            OpenPushPayload.messageId(data)?.let { receipt(it, "displayed") {} }
        }

        /** Sends "opened", opens the launch URL and tells the click listeners. */
        @JvmStatic
        fun processClick(data: Map<String, String>) {
            val notification = OpenPushNotification.fromData(data)
            // "opened" is queued before the URL is tried, so it is sent even if opening fails.
            notification.messageId?.let { receipt(it, "opened") {} }
            val opened = notification.launchUrl?.let { url ->
                runCatching {
                    // The activity is preferred; with only the application context,
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity.
                    val ctx = activity.get() ?: context ?: return@runCatching false
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                }.getOrElse {
                    onLog("✗ launch URL could not be opened — nothing handles $url")
                    false
                }
            } ?: false
            // op_action_id is present only when an action button was tapped; post adds it to that
            // button's intent extras.
            val event = ClickEvent(notification.messageId, data["op_action_id"], notification, data["op_action_url"], opened, data)
            clickListeners.forEach { it(event) }
        }

        @JvmStatic fun clearAll() { context?.let { NotificationManagerCompat.from(it).cancelAll() } }

        @JvmStatic fun remove(id: Int) { context?.let { NotificationManagerCompat.from(it).cancel(id) } }

        @SuppressLint("MissingPermission")
        private fun post(notification: OpenPushNotification, data: Map<String, String>): Boolean {
            // Without a context nothing is posted and false is returned, so no "displayed" receipt
            // follows.
            val ctx = context ?: return false
            val manager = NotificationManagerCompat.from(ctx)
            val channel = notification.channelId ?: DEFAULT_CHANNEL
            // On API 26+ a missing channel is created once; a channel that already exists keeps
            // the user's settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channel) == null) {
                manager.createNotificationChannel(NotificationChannel(channel, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
            }
            // The notification id comes from the message id, so a second post of the same message
            // replaces the first.
            val id = (notification.messageId ?: "").hashCode()
            // Opens the app's launch intent with the push data as extras; if the app has no launch
            // intent this returns null and the tap opens nothing.
            fun open(request: Int, extras: Map<String, String>): PendingIntent? {
                // PendingIntents that differ only in extras are treated as the same one, so each
                // button gets its own request code. With id 100 the body uses 100 and two buttons
                // use 101 and 102.
                val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
                extras.forEach { (k, v) -> launch.putExtra(k, v) }
                return PendingIntent.getActivity(ctx, request, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }
            // A drawable name that is empty or not found falls back to the app icon.
            fun icon(name: String?): Int =
                name?.takeIf { it.isNotEmpty() }?.let { ctx.resources.getIdentifier(it, "drawable", ctx.packageName) }
                    ?.takeIf { it != 0 } ?: ctx.applicationInfo.icon
            val builder = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(icon(notification.smallIcon))
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setContentIntent(open(id, data))
            notification.accentColor?.let(builder::setColor)
            notification.group?.let(builder::setGroup)
            notification.category?.let(builder::setCategory)
            notification.visibility?.let(builder::setVisibility)
            notification.actions.forEachIndexed { i, action ->
                val extras = data + ("op_action_id" to action.id)
                // System-icon actions pass null and so also get the app icon; the extras name the
                // tapped action.
                builder.addAction(icon(action.icon.takeUnless { action.systemIcon }), action.label, open(id + i + 1, extras))
            }
            // A failed notify call is logged and counted as not displayed.
            return runCatching { manager.notify(id, builder.build()); true }
                .getOrElse { onLog("✗ notification not posted — ${it.message}"); false }
        }
    }

    /** The user: tags, aliases, external id and messaging channels; each change re-registers. */
    object User {
        /**
         * Returns the nested object or array, creating and attaching an empty one if the key is
         * absent.
         */
        private fun JSONObject.map(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }
        private fun JSONObject.list(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }
        private fun add(key: String, value: String) = editUser { state ->
            val list = state.list(key)
            // Adding a value that is already listed changes nothing, though it still re-registers.
            if ((0 until list.length()).none { list.optString(it) == value }) list.put(value)
        }
        private fun remove(key: String, value: String) = editUser { state ->
            val list = state.list(key)
            // Rebuilds the list without the value and removes every copy of it.
            state.put(key, JSONArray((0 until list.length()).map { list.optString(it) }.filter { it != value }))
        }

        /**
         * All tags go into one edit, so a call re-registers once however many tags it holds.
         */
        @JvmStatic fun addTags(tags: Map<String, String>) = editUser { state -> tags.forEach { (k, v) -> state.map("tags").put(k, v) } }
        @JvmStatic fun removeTags(keys: List<String>) = editUser { state -> keys.forEach { state.map("tags").remove(it) } }
        /**
         * Reads a copy of the state, so the empty tag map that map() may create there is never
         * saved.
         */
        @JvmStatic fun getTags(): Map<String, String> = userState().map("tags").let { t -> t.keys().asSequence().associateWith { t.optString(it) } }
        @JvmStatic fun addAliases(aliases: Map<String, String>) = editUser { state -> aliases.forEach { (k, v) -> state.map("aliases").put(k, v) } }
        @JvmStatic fun removeAliases(labels: List<String>) = editUser { state -> labels.forEach { state.map("aliases").remove(it) } }
        @JvmStatic fun getExternalId(): String? = externalId()
        @JvmStatic fun addSms(number: String) = add("sms", number)
        @JvmStatic fun removeSms(number: String) = remove("sms", number)
        @JvmStatic fun addWhatsApp(number: String) = add("whatsapp", number)
        @JvmStatic fun removeWhatsApp(number: String) = remove("whatsapp", number)
        @JvmStatic fun addEmail(email: String) = add("emails", email)
        @JvmStatic fun removeEmail(email: String) = remove("emails", email)
    }

    /** Opting in and out of push; observers hear the state before and after each change. */
    object PushSubscription {
        private val observers = CopyOnWriteArrayList<(PushSubscriptionChange) -> Unit>()

        @JvmStatic fun addChangeObserver(observer: (PushSubscriptionChange) -> Unit) { observers += observer }
        @JvmStatic fun optIn() = setOptedIn(true)
        @JvmStatic fun optOut() = setOptedIn(false)

        private fun setOptedIn(optedIn: Boolean) {
            // The snapshot is taken before the flag is written, so observers see the true before
            // state.
            val previous = LivePushSubscription.snapshot()
            prefs()?.edit()?.putBoolean("opted_in", optedIn)?.apply()
            // Observers hear the change after the registration even if that registration failed,
            // because its result is ignored.
            scope.launch(serial) {
                registerNow()
                val change = PushSubscriptionChange(previous, LivePushSubscription.snapshot())
                observers.forEach { it(change) }
            }
        }
    }

    object LivePushSubscription {
        /** The current subscription, or null before [initialize]. */
        @JvmStatic
        fun snapshot(): PushSubscriptionState? =
            if (!initialized) null else PushSubscriptionState(subscriptionId, currentToken, optedIn())
    }

    /** Phone verification: start, check and resend on the server; each call answers once through its callback. */
    object Verify {
        @JvmStatic
        fun start(phone: String, channel: OpenPushVerifyChannel, locale: String?, callback: (OpenPushVerifyResult) -> Unit) =
            call("/v1/verify/start", JSONObject().put("app", appId).put("token", currentToken).put("phone", phone)
                .put("channel", channel.name.lowercase()).put("locale", locale), callback)

        @JvmStatic
        fun check(verification: OpenPushVerification, code: String, callback: (OpenPushVerifyResult) -> Unit) =
            call("/v1/verify/check", JSONObject().put("id", verification.id).put("code", code), callback)

        @JvmStatic
        fun resend(verification: OpenPushVerification, channel: OpenPushVerifyChannel, callback: (OpenPushVerifyResult) -> Unit) =
            call("/v1/verify/resend", JSONObject().put("id", verification.id).put("channel", channel.name.lowercase()), callback)

        /**
         * Each callback runs once, on an IO thread.
         */
        private fun call(path: String, body: JSONObject, callback: (OpenPushVerifyResult) -> Unit) {
            scope.launch {
                val response = OpenPushBridge.request("POST", path, body.toString())
                // No answer becomes a NETWORK failure that carries the bridge's reason.
                callback(if (response.status == 0) {
                    OpenPushVerifyResult.Failure(OpenPushVerifyError(OpenPushVerifyError.Code.NETWORK, response.body ?: "no answer"))
                } else {
                    parse(response)
                })
            }
        }

        private fun parse(response: OpenPushBridge.Response): OpenPushVerifyResult {
            val json = runCatching { JSONObject(response.body ?: "") }.getOrDefault(JSONObject())
            // Success needs both a 2xx status and a "verification" object; any other answer is
            // read as an error.
            json.optJSONObject("verification")?.takeIf { response.status in 200..299 }?.let { v ->
                fun <T : Enum<T>> word(values: Array<T>, key: String, default: T) =
                    values.firstOrNull { it.name.equals(v.optString(key), ignoreCase = true) } ?: default
                return OpenPushVerifyResult.Success(OpenPushVerification(
                    v.optString("id"), v.optString("masked_number"),
                    word(OpenPushVerifyChannel.values(), "channel", OpenPushVerifyChannel.AUTO),
                    word(OpenPushVerificationStatus.values(), "status", OpenPushVerificationStatus.PENDING),
                    v.optInt("attempts"), v.optLong("expires_at").takeIf { it > 0 }?.let(::Date)))
            }
            val error = json.optJSONObject("error")
            val code = OpenPushVerifyError.Code.values().firstOrNull { it.name.equals(error?.optString("code"), ignoreCase = true) }
                ?: OpenPushVerifyError.Code.UNKNOWN
            // optString returns an empty string for a missing message, so "HTTP <status>" is used
            // only when there is no error object at all.
            return OpenPushVerifyResult.Failure(OpenPushVerifyError(code, error?.optString("message") ?: "HTTP ${response.status}"))
        }
    }
}
