package ai.openpush.android

/** A push that arrived while the app is in the foreground; a listener may keep the SDK from posting it. */
class ForegroundEvent(val messageId: String?, val notification: OpenPushNotification, val data: Map<String, String>) {
    @Volatile var prevented = false
        private set

    fun preventDefault() { prevented = true }
}

/** A push that arrived in the background. */
data class BackgroundMessageEvent(val messageId: String, val notification: OpenPushNotification, val data: Map<String, String>)

/** A tap on a notification or one of its actions. */
data class ClickEvent(
    val messageId: String?,
    val actionId: String?,
    val notification: OpenPushNotification,
    val actionUrl: String?,
    val launchUrlOpened: Boolean,
    val data: Map<String, String>,
)

/** The push subscription as the SDK knows it; [id] is the server's. */
data class PushSubscriptionState(val id: String?, val token: String?, val optedIn: Boolean)

/** A change of the push subscription. */
data class PushSubscriptionChange(val previous: PushSubscriptionState?, val current: PushSubscriptionState?)
