package ai.openpush.unity;

/** Unity's receiver of SDK events, handed in through {@link OpenPushUnityBridge#setListener}. */
public interface OpenPushUnityListener {
    void onEvent(String type, String payloadJson);
}
