package ai.openpush.android.inappmessages

import ai.openpush.android.OpenPush
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.Collections

/** What the in-app messages share: the receipt store, the page on screen, and the main thread. */
internal class IamEngine(prefs: SharedPreferences?) {
    /** Null until the SDK has a context to keep it in. */
    val store: Store? = prefs?.let(::Store)
    val scope get() = OpenPush.scope
    @Volatile var currentPageId: String? = null
    /** Messages shown since this engine began. */
    val shown: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private val main = Handler(Looper.getMainLooper())

    fun notifyClick(event: InAppMessageClickEvent) = OpenPushInAppMessages.clickListeners.forEach { it(event) }

    fun onMain(block: () -> Unit) {
        main.post(block)
    }

    /** The receipts already reported, kept in the SDK's preferences. */
    class Store(private val prefs: SharedPreferences) {
        val impressions = load("openpush.iam.impressions")
        val pageViews = load("openpush.iam.pageViews")
        val clicked = load("openpush.iam.clicked")

        private fun load(key: String) = prefs.getStringSet(key, null).orEmpty().toMutableSet()

        fun <T> withLock(block: Store.() -> T): T = synchronized(this) { block() }

        fun save() = withLock {
            prefs.edit()
                .putStringSet("openpush.iam.impressions", HashSet(impressions))
                .putStringSet("openpush.iam.pageViews", HashSet(pageViews))
                .putStringSet("openpush.iam.clicked", HashSet(clicked))
                .apply()
        }
    }
}
