package ai.openpush.unity;

/** What Unity calls to decide whether a foreground notification is displayed. */
public interface OpenPushUnityCompletion {
    void complete(String completionId, boolean display);
}
