package ai.openpush.android.inappmessages

/**
 * An observable in-app CLICK: carries the action and where a deep link pointed
 * (`url`/`urlTarget` are null when the action had none).
 */
data class InAppMessageClickEvent @JvmOverloads constructor(
    val messageId: String,
    val actionId: String?,
    val url: String?,
    val urlTarget: String?,
    val closingMessage: Boolean,
    /** True when this is the first click on any action of the message. */
    val firstClick: Boolean = false,
    /** Page the click came from, if any. */
    val pageId: String? = null,
) {
    /** Five-argument copy; keeps [firstClick] and [pageId] as they are. */
    fun copy(
        messageId: String,
        actionId: String?,
        url: String?,
        urlTarget: String?,
        closingMessage: Boolean,
    ): InAppMessageClickEvent =
        InAppMessageClickEvent(messageId, actionId, url, urlTarget, closingMessage, firstClick, pageId)

    /**
     * On the JVM, Kotlin calls to copy() that leave out arguments go through a static copy$default
     * with this signature.
     */
    companion object {
        /**
         * JVM `copy$default` bridge for the five-argument [copy]: each bit of [mask]
         * takes that argument from [source] instead.
         */
        @JvmStatic
        @JvmName("copy\$default")
        fun copyDefault(
            source: InAppMessageClickEvent,
            messageId: String?,
            actionId: String?,
            url: String?,
            urlTarget: String?,
            closingMessage: Boolean,
            mask: Int,
            marker: Any?,
        ): InAppMessageClickEvent {
            // The marker is non-null only for a super call with default arguments.
            check(marker == null) { "Super calls with default arguments are not supported" }
            // Bit 0 means messageId was left out, so it is taken from source. Its slot may then be
            // null. For example, mask 0x3 keeps source's messageId and actionId.
            val id = if ((mask and 1) != 0) source.messageId else requireNotNull(messageId)
            return source.copy(
                id,
                if ((mask and 2) != 0) source.actionId else actionId,
                if ((mask and 4) != 0) source.url else url,
                if ((mask and 8) != 0) source.urlTarget else urlTarget,
                if ((mask and 0x10) != 0) source.closingMessage else closingMessage,
            )
        }
    }
}
