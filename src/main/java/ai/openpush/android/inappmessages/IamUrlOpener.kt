package ai.openpush.android.inappmessages

import ai.openpush.android.OpenPush
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import java.util.Locale

/**
 * Opens an in-app message action's link on the host Activity. Web links
 * (`http`/`https`) only — non-web schemes are ignored. The `webview` target opens
 * the link in a Custom Tab when one is available; otherwise it goes to
 * `ACTION_VIEW`.
 */
internal object IamUrlOpener {
    @Suppress("ConstPropertyName")
    private const val IN_APP_TARGET = "webview"
    private val WEB_SCHEMES = setOf("http", "https")

    /**
     * Locale.ROOT makes "HTTPS" match on any device locale. Without it, a Turkish locale
     * lowercases "I" to a dotless i.
     */
    fun isWebLink(uri: Uri): Boolean = uri.scheme?.lowercase(Locale.ROOT) in WEB_SCHEMES

    fun open(
        activity: Activity,
        url: String,
        target: String?,
    ): Boolean {
        // A URL that fails to parse is treated like a non-web link.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || !isWebLink(uri)) {
            OpenPush.onLog("✗ in-app link ignored — only http(s) links are opened")
            return false
        }
        return runCatching {
            // getPackageName is null when no Custom Tabs provider is installed. In that case the
            // link falls back to ACTION_VIEW.
            if (target == IN_APP_TARGET && CustomTabsClient.getPackageName(activity, emptyList()) != null) {
                CustomTabsIntent.Builder().build().launchUrl(activity, uri)
            } else {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            true
        }.getOrElse {
            OpenPush.onLog("✗ in-app link could not be opened — nothing on the device handles it")
            false
        }
    }
}
