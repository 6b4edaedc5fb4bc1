package ai.openpush.unity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Foreground decisions that a thread waits for until Unity completes them by id. */
final class OpenPushUnityForegroundDecisions implements OpenPushUnityCompletion {
    private final Map<String, CompletableFuture<Boolean>> pending = new ConcurrentHashMap<>();

    String open() {
        String id = UUID.randomUUID().toString();
        pending.put(id, new CompletableFuture<>());
        return id;
    }

    @Override
    public void complete(String completionId, boolean display) {
        CompletableFuture<Boolean> decision = completionId == null ? null : pending.get(completionId);
        if (decision != null) {
            decision.complete(display);
        }
    }

    /** The display answer for id, or false when none came within timeoutMs; id is forgotten. */
    boolean await(String id, long timeoutMs) {
        try {
            return pending.get(id).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception noAnswer) {
            return false;
        } finally {
            pending.remove(id);
        }
    }
}
