package ai.openpush.android

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure, Android-free parsing and encoding for the data-plane payloads: the `op_message_id`
 * correlator on a push, the registration ack body, the receipt and app-session bodies, and the
 * rendered notification `op_actions`. Every function takes plain strings/maps, so they are
 * unit-testable with no Android framework.
 */
internal object OpenPushPayload {
    /** The `op_message_id` correlator from a data push, or null when it is absent or empty. */
    @JvmStatic
    fun messageId(data: Map<String, String>): String? = data["op_message_id"].takeUnless { it.isNullOrEmpty() }

    /** Rejection copy for an `identity_rejected` that carries no readable reason — never a blank string. */
    private const val GENERIC_REJECTION = "identity verification rejected"

    /** Parses a registration ack body; a malformed body yields an empty ack. `identity_rejected`
     *  becomes the rejection reason: a non-empty string as-is, a structured object's first
     *  non-empty `note`/`reason`/`message`, else the canonical copy. `false`, JSON null or an
     *  absent key mean no rejection. */
    @JvmStatic
    @Throws(JSONException::class)
    fun registrationAck(body: String): RegistrationAck {
        // A body that is not a JSON object never throws from here. It yields an ack built from two
        // nulls, with every other field at its default.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return RegistrationAck(null, null)
        return RegistrationAck(
            id = json.optString("id").ifEmpty { null },
            identityRejected = when (val raw = json.opt("identity_rejected")) {
                // opt returns Kotlin null only for an absent key. An explicit JSON null arrives as
                // JSONObject.NULL and is matched further down.
                null -> null
                is JSONObject -> listOf("note", "reason", "message")
                    .map { raw.optString(it) }.firstOrNull { it.isNotEmpty() } ?: GENERIC_REJECTION
                is String -> raw.ifEmpty { null } ?: GENERIC_REJECTION
                is Boolean -> if (raw) GENERIC_REJECTION else null
                // This branch must stay ahead of else, or an explicit JSON null would turn into a
                // rejection.
                JSONObject.NULL -> null
                else -> GENERIC_REJECTION // a number/array is structured but unreadable — never blank
            },
            aliasesRefused = json.stringList("aliases_refused"),
            status = if (json.has("status") && !json.isNull("status")) json.optInt("status") else null,
            notCollected = json.stringList("not_collected"),
        )
    }

    /**
     * A missing key or a non-array value gives an empty list. Empty strings are dropped and the
     * remaining order is kept.
     */
    private fun JSONObject.stringList(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
    }

    /** The `status` integer from an ack body → a readable name. */
    @JvmStatic
    fun statusName(code: Int): String = when (code) {
        // Unknown codes keep their number, e.g. 7 becomes "status 7".
        1 -> "subscribed"
        0 -> "no permission"
        -2 -> "unsubscribed"
        -10 -> "invalid token"
        else -> "status $code"
    }

    /**
     * The rendered notification actions from a push's string-valued `op_actions`
     * data key — a JSON array of `{id, label, icon?, system_icon?}`. Lenient: a missing
     * or blank key yields nothing, invalid JSON is logged and yields nothing, and an entry
     * whose trimmed `id` or `label` is empty is logged and skipped. At most 3 actions are kept.
     */
    @JvmStatic
    fun actions(data: Map<String, String>): List<OpenPushAction> {
        // An absent key and a blank value both yield no actions and log nothing. Only unparseable
        // JSON is logged.
        val raw = data["op_actions"] ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        val array = try {
            JSONArray(raw)
        } catch (e: Exception) {
            OpenPush.onLog.invoke("notification actions ignored — op_actions is not valid JSON: ${e.message}")
            return emptyList()
        }
        return buildList<OpenPushAction> {
            for (i in 0 until array.length()) {
                // Non-object entries are skipped silently and do not count toward the limit.
                val obj = array.optJSONObject(i) ?: continue
                // `id` and `label` are required after trimming.
                val id = obj.optString("id").trim()
                val label = obj.optString("label").trim()
                if (id.isEmpty() || label.isEmpty()) {
                    // i is the position in the raw array, so skipped entries still advance it.
                    OpenPush.onLog.invoke("notification action $i dropped — rendered id or label is empty")
                    continue
                }
                add(
                    OpenPushAction(
                        id = id,
                        label = label,
                        icon = obj.optString("icon").trim(),
                        systemIcon = obj.optBoolean("system_icon", false),
                    ),
                )
                // The check runs after add, so dropped entries don't use up slots. For example,
                // one invalid entry followed by four valid ones keeps the first three valid ones.
                if (size == 3) break // at most three actions
            }
        }
    }

    /** A receipt body for one message and several event types — delegates to the batched
     *  encoder so there is one receipt wire shape. */
    @JvmStatic
    @JvmOverloads
    fun receiptBody(
        types: List<String>, messageId: String, token: String, appId: String, extra: Map<String, Any?> = emptyMap(),
    ): String = receiptBody(types.map { it to messageId }, token, appId, extra)

    /**
     * A batched receipt body: `{"events":[{type, app, message_id, token, …extra}, …]}`, one
     * event per `(type, messageId)` pair. `extra` is appended to every event after the four
     * fields; a null value serializes to JSON null.
     */
    @JvmStatic
    @JvmOverloads
    fun receiptBody(
        events: List<Pair<String, String>>, token: String, appId: String, extra: Map<String, Any?> = emptyMap(),
    ): String {
        val evs = JSONArray()
        for ((type, messageId) in events) {
            // extra is put after the four fields, so an extra key such as "token" or "type"
            // replaces that field's value. An empty events list encodes as {"events":[]}.
            evs.put(
                JSONObject().put("type", type).put("app", appId).put("message_id", messageId).put("token", token)
                    .apply { for ((k, v) in extra) put(k, v ?: JSONObject.NULL) },
            )
        }
        return JSONObject().put("events", evs).toString()
    }

    /** The app-session body: `{"token": …}`. */
    @JvmStatic
    fun appSessionBody(token: String): String = JSONObject().put("token", token).toString()

    /** The app-session duration body: the token, the duration in seconds and the idempotency key. */
    @JvmStatic
    fun appSessionDurationBody(token: String, seconds: Long, key: String): String =
        JSONObject()
            .put("token", token)
            .put("duration_seconds", seconds)
            .put("idempotency_key", key)
            .toString()
}
