package ai.openpush.android.inappmessages

/** A step in an in-app message's display: will_display, did_display, will_dismiss or did_dismiss. */
data class InAppMessageLifecycleEvent(val messageId: String, val phase: String)
