package ai.openpush.android.inappmessages

import ai.openpush.android.OpenPush
import ai.openpush.android.OpenPushBridge
import kotlinx.coroutines.launch

/**
 * In-app-message delivery receipts — impression, per-page impression and click —
 * reported to the server through `/v1/ingest`, the same transport as push receipts.
 * Sends are fire-and-forget and never block the in-app experience.
 */

/**
 * Reports a [message] delivery receipt once it actually reached the user. Dedupe
 * is recorded locally BEFORE the POST. A failed send rolls the record back so a
 * later call can report it again.
 */
internal fun IamEngine.impression(message: IamMessage) {
    val store = store ?: return
    // add() is false when this id is already recorded, so a repeat call sends nothing. Recording
    // before the POST keeps a second call made during the send from reporting it twice.
    if (!store.withLock { impressions.add(message.id) }) return
    store.save()
    receipt(message, "iam_impression", emptyMap()) { success ->
        if (!success) {
            store.withLock { impressions.remove(message.id) }
            store.save()
        }
    }
}

/**
 * Reports a delivery receipt the first time [message] is SEEN on a given page.
 * Dedupe is keyed message + page under a dedicated set, recorded BEFORE the POST
 * and rolled back on failure like [impression].
 */
internal fun IamEngine.pageImpression(message: IamMessage, pageId: String) {
    val store = store ?: return
    if (pageId.isEmpty()) return
    // One key per message and page, e.g. message "m1" on page "p2" gives "m1|p2".
    val viewKey = "${message.id}|$pageId"
    if (!store.withLock { pageViews.add(viewKey) }) return
    store.save()
    receipt(message, "iam_page_impression", mapOf("page_id" to pageId)) { success ->
        if (!success) {
            store.withLock { pageViews.remove(viewKey) }
            store.save()
        }
    }
}

/**
 * Records a CTA or page-block click: a de-duped delivery receipt (once per click
 * id — `first_click` says whether it was the first click on the whole message),
 * plus the click-event observer callback. The observer fires even for a
 * duplicate click.
 */
internal fun IamEngine.recordClick(message: IamMessage, action: IamAction) {
    val store = store ?: return
    val clickId = action.clickId ?: return
    val clickKey = "${message.id}#$clickId"
    var firstClick = false
    val fresh = store.withLock {
        // Checked under the same lock and before the add. The "#" in the prefix keeps message "m1"
        // from matching keys of message "m10".
        firstClick = clicked.none { it.startsWith("${message.id}#") }
        clicked.add(clickKey)
    }
    if (fresh) {
        store.save()
        val extra = buildMap<String, Any> {
            put("click_id", clickId)
            action.blockKey?.let { put("block_key", it) }
            put("first_click", firstClick)
        }
        receipt(message, "iam_click", extra) { success ->
            if (!success) {
                store.withLock { clicked.remove(clickKey) }
                store.save()
            }
        }
    }
    // Runs for duplicate clicks too. firstClick stays false for those, and for any click after one
    // already recorded on this message.
    notifyClick(
        InAppMessageClickEvent(
            messageId = message.id,
            actionId = action.actionId,
            url = action.url,
            urlTarget = action.urlTarget,
            closingMessage = action.closes,
            firstClick = firstClick,
            pageId = currentPageId,
        ),
    )
}

/**
 * Checks that the app id and token are known, then POSTs one in-app receipt to
 * /v1/ingest and reports whether it succeeded on the main thread.
 */
internal fun IamEngine.receipt(
    message: IamMessage,
    type: String,
    extra: Map<String, Any>,
    onOutcome: (Boolean) -> Unit,
) {
    val appId = OpenPushBridge.appId
    // An unsent receipt reports failure, so the caller rolls its dedupe record back.
    if (appId == null) {
        OpenPush.onLog("in-app receipt $type for ${message.id} not sent — app id is unavailable")
        return onOutcome(false)
    }
    val token = OpenPushBridge.token
    if (token == null) {
        OpenPush.onLog("in-app receipt $type for ${message.id} not sent — provider token is unavailable")
        return onOutcome(false)
    }
    scope.launch {
        val body = OpenPushBridge.receiptBody(listOf(type), message.id, token, appId, extra)
        val response = OpenPushBridge.request("POST", "/v1/ingest", body)
        // Only a 2xx status counts as sent. Anything else rolls back the caller's record.
        val success = response.status in 200..299
        if (!success) OpenPush.onLog("✗ in-app receipt $type for ${message.id} failed (${response.status})")
        // The callback always runs on the main thread, even though the request ran in scope.
        onMain { onOutcome(success) }
    }
}
