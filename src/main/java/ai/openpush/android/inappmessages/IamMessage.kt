/*
 * Turns one message object into nested records: from takes the required id, keeps each trigger
 * with its raw JSON value, and passes every page object to page, which passes every action object
 * to action. Absent triggers, pages or actions arrays become empty collections, while a missing id
 * makes getString throw.
 */
package ai.openpush.android.inappmessages

import org.json.JSONObject

/** A button on an in-app message page; [pageId] names the page that it opens. */
internal data class IamAction(
    val label: String,
    val clickId: String?,
    val blockKey: String?,
    val actionId: String?,
    val url: String?,
    val urlTarget: String?,
    val pageId: String?,
    val closes: Boolean,
)

/**
 * Page fields fall back to empty strings when absent, because page reads them with optString.
 */
internal data class IamPage(val id: String, val title: String, val body: String, val actions: List<IamAction>)

/** An in-app message from `/v1/iam`: shown when each of its [triggers] equals the current trigger. */
internal data class IamMessage(val id: String, val triggers: Map<String, Any>, val pages: List<IamPage>) {
    companion object {
        fun from(json: JSONObject): IamMessage {
            val triggers = json.optJSONObject("triggers")
            val pages = json.optJSONArray("pages")
            return IamMessage(
                json.getString("id"),
                triggers?.keys()?.asSequence()?.associateWith { triggers.get(it) }.orEmpty(),
                (0 until (pages?.length() ?: 0)).map { page(pages!!.getJSONObject(it)) },
            )
        }

        private fun page(json: JSONObject): IamPage {
            val actions = json.optJSONArray("actions")
            return IamPage(
                json.optString("id"),
                json.optString("title"),
                json.optString("body"),
                (0 until (actions?.length() ?: 0)).map { action(actions!!.getJSONObject(it)) },
            )
        }

        private fun action(json: JSONObject): IamAction {
            // Absent or empty strings become null, so a "url" of "" leaves url null and the button
            // opens nothing; label and close fall back to empty text and false instead.
            fun text(key: String) = json.optString(key).takeIf { it.isNotEmpty() }
            return IamAction(
                json.optString("label"), text("click_id"), text("block_key"), text("id"), text("url"),
                text("url_target"), text("page_id"), json.optBoolean("close"),
            )
        }
    }
}
