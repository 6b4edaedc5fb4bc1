package ai.openpush.unity;

/** Unity's receiver of one call's JSON answer. */
public interface OpenPushUnityCallback {
    void onResult(String json);
}
