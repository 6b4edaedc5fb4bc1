package ai.openpush.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Structured representation of an OpenPush notification payload.
 *
 * Use the companion [fromData] factory to construct from a raw FCM data map.
 *
 * **Android-specific fields:** [channelId], [accentColor], [largeIconUrl],
 * [bigPictureUrl], [group], [category], [visibility], [sound],
 * [smallIcon], [ledColor] correspond to `op_android_*` payload keys.
 */
data class OpenPushNotification(
    val messageId: String?,
    val title: String?,
    val body: String?,
    val imageUrl: String?,
    val launchUrl: String?,
    val channelId: String?,
    val accentColor: Int?,
    val largeIconUrl: String?,
    val bigPictureUrl: String?,
    val group: String?,
    val category: String?,
    val visibility: Int?,
    val sound: String?,
    val smallIcon: String?,
    val ledColor: Int?,
    val actions: List<OpenPushAction>,
    val collapseKey: String?,
    val additionalData: Map<String, String>,
    val rawData: Map<String, String>
) {
    /// True once the payload carries an OpenPush message id.
    val isOpenPush: Boolean get() = messageId != null

    /**
     * Serialize to a JSON object holding the structured fields, the
     * actions, the additional data and the raw data map.
     */
    fun toJson(): JSONObject {
        val actionsArray = JSONArray()
        for (action in actions) {
            actionsArray.put(
                JSONObject()
                    .put("id", action.id)
                    .put("label", action.label)
                    .put("icon", action.icon)
                    .put("system_icon", action.systemIcon)
            )
        }
        // Null fields are written as JSONObject.NULL because org.json's put with a null value
        // removes the key, and these keys should stay present.
        return JSONObject()
            .put("message_id", messageId ?: JSONObject.NULL)
            .put("title", title ?: JSONObject.NULL)
            .put("body", body ?: JSONObject.NULL)
            .put("image_url", imageUrl ?: JSONObject.NULL)
            .put("launch_url", launchUrl ?: JSONObject.NULL)
            .put("collapse_id", collapseKey ?: JSONObject.NULL)
            .put("channel_id", channelId ?: JSONObject.NULL)
            .put("group", group ?: JSONObject.NULL)
            .put("category", category ?: JSONObject.NULL)
            .put("actions", actionsArray)
            .put("additional_data", JSONObject(additionalData))
            .put("data", JSONObject(rawData))
    }

    companion object {
        /**
         * Data key carrying the notification's launch URL.
         */
        const val KEY_LAUNCH_URL: String = "deep_link"

        /**
         * Reserved data keys the SDK reads explicitly. Anything not here
         * and not starting with `op_` lands in [OpenPushNotification.additionalData].
         */
        internal val RESERVED_KEYS: Set<String> = setOf(
            "title",
            "body",
            "image_url",
            "deep_link",
            "op_actions"
        )

        /**
         * Parses `#RRGGBB` / `#AARRGGBB` / `RRGGBB` / `AARRGGBB` into an Android
         * ARGB int (Int with sign bit set for fully-opaque RRGGBB).
         * Returns null on malformed input.
         */
        private fun parseColor(raw: String?): Int? {
            if (raw == null) return null
            // Whitespace is trimmed before "#" is removed, so " #FF0000 " parses. A bare "#"
            // leaves an empty string and fails the length check.
            val hex = raw.trim().removePrefix("#")
            if (hex.length != 6 && hex.length != 8) return null
            // The explicit digit check rejects signed text like "-12345", which passes the length
            // check and which toLong would otherwise accept.
            if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
            // This is parsed as a Long because eight hex digits such as "FF000000" exceed
            // Int.MAX_VALUE and would not fit a signed Int parse.
            val long = hex.toLong(16)
            // Six-digit input gets a fully opaque alpha of FF, so "FF0000" becomes 0xFFFF0000.
            // Eight-digit input keeps its own alpha byte.
            val argb = if (hex.length == 6) long or 0xFF000000L else long
            // Keeps the low 32 bits, so opaque colors come out negative, e.g. 0xFFFF0000 gives
            // -65536, the form Android color ints use.
            return argb.toInt()
        }

        /**
         * Parses Android visibility values into the Int expected by
         * `NotificationCompat.setVisibility(...)`. Accepts canonical
         * names (case-insensitive: "private"/"public"/"secret") or the
         * Int constants (`-1`/`0`/`1`). Returns null for any other
         * value.
         */
        private fun parseVisibility(raw: String?): Int? {
            if (raw == null) return null
            // A blank value maps to null here and falls through to the numeric branch, which then
            // returns null.
            return when (raw.trim().takeIf { it.isNotEmpty() }?.lowercase()) {
                "private" -> 0  // VISIBILITY_PRIVATE
                "public"  -> 1  // VISIBILITY_PUBLIC
                "secret"  -> -1 // VISIBILITY_SECRET
                else      -> {
                    val n = raw.trim().toIntOrNull() ?: return null
                    // Numbers outside -1..1, such as "2", are rejected rather than passed on to
                    // setVisibility.
                    if (n in -1..1) n else null
                }
            }
        }

        /** Factory when there is no collapse key. */
        @JvmStatic
        fun fromData(data: Map<String, String>): OpenPushNotification = fromData(data, null)

        /**
         * Build a structured notification from a raw FCM data map.
         *
         * - Reads canonical keys ([KEY_LAUNCH_URL], `title`, `body`,
         *   `image_url`).
         * - Reads `op_android_*` Android-specific overrides.
         * - Parses optional `op_actions` into typed actions.
         * - Routes extra keys that are neither reserved nor `op_*` into
         *   [OpenPushNotification.additionalData].
         *
         * @param collapseKey Collapse identifier stored on the notification; may be null.
         */
        @JvmStatic
        fun fromData(
            data: Map<String, String>,
            collapseKey: String?
        ): OpenPushNotification {
            val actions = OpenPushPayload.actions(data)
            val additionalData = buildMap {
                for ((k, v) in data) {
                    // The "op_" prefix check also drops every op_android_* override, so those
                    // reach callers only through rawData.
                    if (k in RESERVED_KEYS || k.startsWith("op_")) continue
                    put(k, v)
                }
            }
            // rawData keeps the full map, including reserved and op_ keys. bigPictureUrl falls
            // back to image_url when no Android override is given.
            return OpenPushNotification(
                messageId = OpenPushPayload.messageId(data),
                title = data["title"],
                body = data["body"],
                imageUrl = data["image_url"],
                launchUrl = data[KEY_LAUNCH_URL],
                channelId = data["op_android_channel"],
                accentColor = parseColor(data["op_android_accent"]),
                largeIconUrl = data["op_android_large_icon"],
                bigPictureUrl = data["op_android_big_picture"] ?: data["image_url"],
                group = data["op_android_group"],
                category = data["op_android_category"],
                visibility = parseVisibility(data["op_android_visibility"]),
                sound = data["op_android_sound"],
                smallIcon = data["op_android_small_icon"],
                ledColor = parseColor(data["op_android_led"]),
                actions = actions,
                collapseKey = collapseKey,
                additionalData = additionalData,
                rawData = data
            )
        }
    }
}
