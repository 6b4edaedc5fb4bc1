/*
 * Every trigger change, pause change and successful fetch ends in showNext, posted to the main
 * thread through the current engine. The engine is rebuilt whenever OpenPush.context is a
 * different object, which empties the shown set, drops the loaded messages and forgets the dialog.
 * Only one dialog is held at a time; its dismiss listener clears it and calls showNext again, so
 * matching messages follow one another.
 */
package ai.openpush.android.inappmessages

import ai.openpush.android.OpenPush
import ai.openpush.android.OpenPushBridge
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-app messages: [fetch] loads them from `/v1/iam`, and whenever the messages or the triggers
 * change and nothing is [paused], the first message not shown before whose triggers all equal the
 * current ones is shown on the activity given to [OpenPush.initialize] as an AlertDialog.
 */
object OpenPushInAppMessages {
    private val lifecycleListeners = CopyOnWriteArrayList<(InAppMessageLifecycleEvent) -> Unit>()
    internal val clickListeners = CopyOnWriteArrayList<(InAppMessageClickEvent) -> Unit>()
    private val triggers = ConcurrentHashMap<String, Any>()
    /**
     * Replaced, not mutated: fetch swaps in a new list on the main thread and engine() empties it
     * on a context change.
     */
    @Volatile private var messages = emptyList<IamMessage>()
    /**
     * Built without preferences, so store is null until engine() sees a context and rebuilds it
     * from OpenPush.prefs().
     */
    private var engine = IamEngine(null)
    private var engineContext: Context? = null
    /**
     * Non-null while a message is on screen, which keeps showNext from opening a second one.
     */
    private var dialog: AlertDialog? = null

    @JvmStatic fun addLifecycleListener(listener: (InAppMessageLifecycleEvent) -> Unit) { lifecycleListeners.add(listener) }

    @JvmStatic fun addClickListener(listener: (InAppMessageClickEvent) -> Unit) { clickListeners.add(listener) }

    @JvmStatic
    @Volatile var paused = false
        set(value) {
            // Pausing only stops new messages; a dialog already open stays, and unpausing shows
            // whatever is due.
            field = value
            showDue()
        }

    @JvmStatic
    fun addTriggers(triggers: Map<String, Any>) {
        this.triggers.putAll(triggers)
        showDue()
    }

    @JvmStatic
    fun removeTriggers(keys: List<String>) {
        keys.forEach { triggers.remove(it) }
        showDue()
    }

    @JvmStatic
    fun clearTriggers() {
        triggers.clear()
        showDue()
    }

    @JvmStatic
    fun fetch() {
        val appId = OpenPush.appId ?: return OpenPush.onLog("in-app messages not fetched — the SDK is not initialized")
        val engine = engine()
        engine.scope.launch {
            val query = "app=${URLEncoder.encode(appId, "UTF-8")}&token=${URLEncoder.encode(OpenPushBridge.token.orEmpty(), "UTF-8")}"
            val response = OpenPushBridge.request("GET", "/v1/iam?$query", null)
            // A null body, bad JSON, no messages array or any message without an id turns the
            // whole result into null, so one bad message drops the fetch.
            val fetched = runCatching {
                val list = JSONObject(response.body!!).getJSONArray("messages")
                (0 until list.length()).map { IamMessage.from(list.getJSONObject(it)) }
            }.getOrNull()
            if (response.status !in 200..299 || fetched == null) {
                OpenPush.onLog("✗ in-app messages not fetched (${response.status})")
                return@launch
            }
            engine.onMain {
                messages = fetched
                showNext()
            }
        }
    }

    /** A new context (initialize) starts a new engine, with that context's store. */
    @Synchronized
    private fun engine(): IamEngine {
        val context = OpenPush.context
        if (context !== engineContext) {
            engineContext = context
            // The new engine's shown set is empty, so a message shown before is held back only if
            // its impression is in the store.
            engine = IamEngine(OpenPush.prefs())
            messages = emptyList()
            dialog = null
        }
        return engine
    }

    private fun showDue() {
        engine().onMain { showNext() }
    }

    private fun phase(message: IamMessage, phase: String) =
        lifecycleListeners.forEach { it(InAppMessageLifecycleEvent(message.id, phase)) }

    private fun showNext() {
        val activity = OpenPush.activity.get()
        // Each early return leaves the message unshown; the next trigger change, unpause, fetch or
        // dismissal tries again.
        if (paused || dialog != null || activity == null) return
        val engine = engine()
        // Triggers compare by toString: a message trigger level=3 matches
        // addTriggers(mapOf("level" to "3")), but 3 against 3.0 does not; a message with no
        // triggers always matches, and a key absent from the current triggers never does.
        val message = messages.firstOrNull { message ->
            message.id !in engine.shown && engine.store?.withLock { message.id in impressions } != true &&
                message.triggers.all { (key, value) -> triggers[key]?.toString() == value.toString() }
        } ?: return
        val page = message.pages.firstOrNull() ?: return
        // Marked shown before the dialog exists, so no later call picks the same message while it
        // is open.
        engine.shown.add(message.id)
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(page.title)
            .setMessage(page.body)
            .setView(buttons)
            .setOnDismissListener {
                dialog = null
                engine.currentPageId = null
                phase(message, "did_dismiss")
                showNext()
            }
            .create()
        // Stored before show, so a re-entrant showNext already sees a dialog open.
        this.dialog = dialog
        phase(message, "will_display")
        dialog.show()
        phase(message, "did_display")
        engine.impression(message)
        showPage(engine, message, page, dialog, buttons)
    }

    private fun showPage(engine: IamEngine, message: IamMessage, page: IamPage, dialog: AlertDialog, buttons: LinearLayout) {
        engine.currentPageId = page.id
        dialog.setTitle(page.title)
        dialog.setMessage(page.body)
        buttons.removeAllViews()
        for (action in page.actions) {
            buttons.addView(Button(dialog.context).apply {
                text = action.label
                setOnClickListener { click(engine, message, action, dialog, buttons) }
            })
        }
        engine.pageImpression(message, page.id)
    }

    private fun click(engine: IamEngine, message: IamMessage, action: IamAction, dialog: AlertDialog, buttons: LinearLayout) {
        // Order per click: record, open the URL if there is an activity, switch to the page whose
        // id equals pageId if any, then close; an action with both a pageId and close shows the
        // page and closes at once.
        engine.recordClick(message, action)
        val activity = OpenPush.activity.get()
        if (action.url != null && activity != null) IamUrlOpener.open(activity, action.url, action.urlTarget)
        message.pages.firstOrNull { it.id == action.pageId }?.let { showPage(engine, message, it, dialog, buttons) }
        if (action.closes) {
            phase(message, "will_dismiss")
            dialog.dismiss()
        }
    }
}
