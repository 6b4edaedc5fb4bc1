/*
 * Keeps a durable queue of delivery receipts waiting to be replayed to a backend, plus a bounded
 * history of keys already delivered, so the same signal is never queued twice. Callers enqueue
 * receipts, then take batches with nextBatch, which claims them in memory. Each batch should end
 * with markSent, markFailed, drop or releaseClaims, or its receipts stay claimed and are skipped
 * by later batches. All state sits behind one lock, and each change to pending or sent is written
 * back as a JSON array under the two preference keys. Retiring freezes the sending operations.
 */
package ai.openpush.android

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The pending + already-sent receipt ledger, persisted to [prefs].
 *
 * A receipt is keyed by `type|message_id`, so:
 * - repeats of the same signal dedupe to one queued receipt;
 * - a key already sent, including one reloaded from disk, is not queued again.
 *
 * Thread-safety: every mutation and accessor takes a private lock.
 * Storage is injected: a null [prefs] keeps the queue in memory only.
 * [now] supplies the clock.
 */
class ReceiptQueue(
    private val prefs: SharedPreferences?,
    private val key: String,
    private val sentKey: String,
    private val now: () -> Long,
) {
    /** One queued receipt. */
    data class Receipt(
        val type: String,
        val messageId: String,
        val token: String,
        val appId: String,
        val queuedAt: Long,    // epoch ms — replays older than MAX_AGE_MS are dropped
        var attempts: Int = 0, // how many times this receipt has failed to deliver
        var serverFailures: Int = 0, // failures counted while the server answered
        var lastServerFailureAt: Long = 0, // time of the last counted server failure
    ) {
        /**
         * The key joins type and message id with a bar, so type "opened" and id "m1" give
         * "opened|m1"; enqueue builds the same format inline.
         */
        val dedupeKey: String get() = "$type|$messageId"
    }

    /**
     * This is the single monitor for every field below; the persist helpers run inside it, so disk
     * writes follow the same order as the memory changes.
     */
    private val lock = Any()
    private val pending = mutableListOf<Receipt>()          // oldest-first, persisted
    /**
     * Insertion order makes first() the oldest key, which markSent and load evict when the set
     * grows past SENT_CAP.
     */
    private val sent = LinkedHashSet<String>()              // dedupe keys already sent; oldest-first, bounded
    /**
     * Claims are never persisted, so after a restart every loaded pending receipt can be batched
     * again.
     */
    private val claimed = mutableSetOf<String>()            // keys taken by an in-flight batch (memory-only)
    private var pendingCapWarned = false                    // in-session warn-once; not persisted
    /**
     * When set, enqueue, nextBatch, markSent, markFailed and drop return early, while clear and
     * releaseClaims still act.
     */
    private var retired = false                             // once set, sending operations become no-ops

    /**
     * Loading in the constructor means the first accessor already sees the stored receipts.
     */
    init { load() }

    val size: Int get() = synchronized(lock) { pending.size }

    /** Snapshot of already-sent keys. */
    fun getSentKeys(): List<String> = synchronized(lock) { sent.toList() }

    /**
     * Queue a signal for backend replay. True = added; false = retired,
     * already sent or already queued for that (type, message).
     * [queuedAt] defaults to [now].
     */
    fun enqueue(
        type: String,
        messageId: String,
        token: String,
        appId: String,
        queuedAt: Long = now(),
    ): Boolean = synchronized(lock) {
        if (retired) return@synchronized false
        val dedupeKey = "$type|$messageId"
        // already sent or already queued → skip
        if (dedupeKey in sent) return@synchronized false
        // This linear scan stays small because trimPendingLocked bounds pending at PENDING_CAP.
        if (pending.any { it.dedupeKey == dedupeKey }) return@synchronized false
        pending.add(Receipt(type, messageId, token, appId, queuedAt))
        // Adding the 501st receipt trims the oldest one, so a full queue trades its oldest entry
        // for the new one.
        trimPendingLocked()
        persistPendingLocked()
        true
    }

    /**
     * The next batch: the oldest unclaimed receipt plus up to [limit]-1
     * others with the same token+app, marked claimed until sent/failed —
     * two concurrent callers never get the same receipt.
     * Empty when everything pending is claimed.
     */
    fun nextBatch(limit: Int = BATCH_LIMIT): List<Receipt> = synchronized(lock) {
        if (retired) return@synchronized emptyList()
        // all claimed, or empty → nothing for this caller to send; bail
        val head = pending.firstOrNull { it.dedupeKey !in claimed } ?: return@synchronized emptyList()
        val batch = mutableListOf<Receipt>()
        for (r in pending) {
            if (batch.size == limit) break
            // For a queue ordered A, B, A by token and app, the first call returns both A receipts
            // and a later call returns B. A limit of 0 yields an empty batch.
            if (r.dedupeKey !in claimed && r.token == head.token && r.appId == head.appId) batch.add(r)
        }
        // Claims are added only after the batch is built, all under the lock, so a concurrent
        // caller starts from the next unclaimed head.
        batch.forEach { claimed.add(it.dedupeKey) }
        batch
    }

    /**
     * Adds the type|message keys to the sent set (evicting the oldest
     * beyond SENT_CAP), removes them from pending, persists both.
     */
    fun markSent(batch: List<Receipt>) {
        synchronized(lock) {
            if (retired) return
            batch.forEach { r ->
                claimed.remove(r.dedupeKey)
                pending.removeAll { it.dedupeKey == r.dedupeKey }
                // LinkedHashSet.add leaves an existing key at its old position, so removing it
                // first moves a resent key to the newest end.
                sent.remove(r.dedupeKey)  // reaffirm recency
                sent.add(r.dedupeKey)     // append at the end
            }
            // With 500 keys stored and a batch of 3 new ones, the 3 oldest are evicted; an evicted
            // key can then be enqueued again.
            while (sent.size > SENT_CAP) sent.remove(sent.first()) // evict oldest
            persistPendingLocked()
            persistSentLocked()
        }
    }

    /**
     * Releases the claims and bumps attempt counts; when [serverAnswered],
     * also counts a server failure (at most once per SERVER_FAILURE_SPACING_MS).
     * Drops receipts that reached MAX_SERVER_FAILURES or are older than
     * MAX_AGE_MS. Returns the count dropped.
     */
    fun markFailed(batch: List<Receipt>, serverAnswered: Boolean = true): Int = synchronized(lock) {
        if (retired) return@synchronized 0
        val t = now()
        // Any receipt queued before this cutoff, seven days ago, is dropped on this failure.
        val minQueuedAt = t - MAX_AGE_MS
        var dropped = 0
        for (r in batch) {
            claimed.remove(r.dedupeKey)
            // A receipt that is no longer pending is skipped, but its claim has already been
            // released.
            val p = pending.find { it.dedupeKey == r.dedupeKey } ?: continue
            p.attempts += 1
            // The first server failure always counts, and later ones count only an hour or more
            // after the last counted one. Failures at 0, 30 and 61 minutes count twice, so ten
            // counted failures span at least nine hours.
            if (serverAnswered && (
                    p.serverFailures == 0 ||
                        t - p.lastServerFailureAt >= SERVER_FAILURE_SPACING_MS
                )
            ) {
                p.serverFailures += 1
                p.lastServerFailureAt = t
            }
            // Age is checked even when the server did not answer; attempts alone never cause a
            // drop.
            if (p.serverFailures >= MAX_SERVER_FAILURES || p.queuedAt < minQueuedAt) {
                pending.remove(p); dropped++
            }
        }
        // This runs even when nothing was dropped, because attempts and failure times changed.
        persistPendingLocked()
        dropped
    }

    /**
     * Removes only these receipts from the queue, without marking them sent.
     */
    fun drop(batch: List<Receipt>) {
        synchronized(lock) {
            if (retired) return
            for (r in batch) {
                claimed.remove(r.dedupeKey)
                pending.removeAll { it.dedupeKey == r.dedupeKey }
            }
            persistPendingLocked()
        }
    }

    /** Wipes everything on disk + memory. */
    fun clear() = synchronized(lock) {
        pending.clear()
        sent.clear()
        claimed.clear()
        // The retired flag and the cap warning are left as they are.
        prefs?.edit()?.remove(key)?.remove(sentKey)?.apply()
    }

    /** Releases the claims on these receipts without removing them. */
    fun releaseClaims(batch: List<Receipt>) = synchronized(lock) {
        batch.forEach { claimed.remove(it.dedupeKey) }
    }

    /** Stops sending for this instance. Keeps a memory guard only; persisted
     *  receipts are left on disk. */
    fun retire() = synchronized(lock) {
        retired = true
        // Pending and sent stay in memory, so size and getSentKeys still report them.
        claimed.clear()
    }

    /** Stops sending and wipes the ledger in memory and on disk. */
    fun retireAndClear() = synchronized(lock) {
        retired = true
        pending.clear()
        sent.clear()
        claimed.clear()
        prefs?.edit()?.remove(key)?.remove(sentKey)?.apply()
    }

    private fun load() = synchronized(lock) {
        val p = prefs ?: return@synchronized
        // If parsing throws partway through, the receipts already added stay in pending.
        runCatching {   // corrupt prefs — logged and ignored
            JSONArray(p.getString(key, null) ?: "[]").let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val type = o.optString("type"); val mid = o.optString("message_id")
                    val tok = o.optString("token"); val app = o.optString("app")
                    // Entries missing any field are skipped, not loaded with blanks.
                    if (type.isEmpty() || mid.isEmpty() || tok.isEmpty() || app.isEmpty()) continue
                    // A missing queued_at falls back to the current time, which gives that entry a
                    // full age window.
                    pending.add(Receipt(type, mid, tok, app,
                        queuedAt = o.optLong("queued_at", now()),
                        attempts = o.optInt("attempts", 0),
                        serverFailures = o.optInt("server_failures", 0),
                        lastServerFailureAt = o.optLong("last_server_failure_at", 0)))
                }
            }
        }.onFailure { OpenPush.onLog("stored receipts ignored — invalid JSON") }
        // If the stored list was over PENDING_CAP, the trimmed result is written back at the end
        // of load.
        var trimmed = trimPendingLocked()

        runCatching {
            JSONArray(p.getString(sentKey, null) ?: "[]").let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optString(i).takeIf(String::isNotEmpty)?.let(sent::add)
                }
            }
        }.onFailure { OpenPush.onLog("stored receipt history ignored — invalid JSON") }
        // The trimmed sent set is not rewritten here; the stored copy shrinks on the next
        // markSent.
        while (sent.size > SENT_CAP) sent.remove(sent.first())
        if (trimmed) persistPendingLocked()
    }

    /** Keep only newest [PENDING_CAP] items — when full, drop oldest, log once.
     *  Returns true if anything was trimmed. */
    private fun trimPendingLocked(): Boolean {
        var trimmed = false
        while (pending.size > PENDING_CAP) {
            // Index 0 is the oldest receipt, because enqueue appends at the end.
            val dropped = pending.removeAt(0)
            // Releasing the claim keeps claimed from holding keys for receipts that are gone.
            claimed.remove(dropped.dedupeKey)
            trimmed = true
        }
        // The warning is logged at most once per instance, however often trimming happens.
        if (trimmed && !pendingCapWarned) {
            pendingCapWarned = true
            OpenPush.onLog("receipts over $PENDING_CAP queued — dropping the oldest")
        }
        return trimmed
    }

    private fun persistPendingLocked() {
        val p = prefs ?: return
        val ed = p.edit() ?: return
        // remove (not put "[]") when empty
        if (pending.isEmpty()) {
            // With the key removed, load reads null and parses "[]".
            ed.remove(key)
        } else {
            val arr = JSONArray()
            pending.forEach { r ->
                arr.put(JSONObject()
                    .put("type", r.type).put("message_id", r.messageId)
                    .put("token", r.token).put("app", r.appId)
                    .put("queued_at", r.queuedAt).put("attempts", r.attempts)
                    .put("server_failures", r.serverFailures)
                    .put("last_server_failure_at", r.lastServerFailureAt))
            }
            ed.putString(key, arr.toString())
        }
        ed.apply()
    }

    private fun persistSentLocked() {
        val p = prefs ?: return
        val ed = p.edit() ?: return
        // remove (not put "[]") when empty, mirroring persistPendingLocked
        if (sent.isEmpty()) {
            ed.remove(sentKey)
        } else {
            // Keys are written oldest first, so load rebuilds the same eviction order.
            ed.putString(sentKey, JSONArray(sent.toList()).toString())
        }
        ed.apply()
    }

    companion object {
        const val BATCH_LIMIT = 50                          // default max receipts per batch
        // max receipts kept pending; the oldest are dropped beyond it
        const val PENDING_CAP = 500
        const val SENT_CAP = 500                            // bounded sent-set ring buffer (recent dedupe)
        const val MAX_SERVER_FAILURES = 10                  // drop after this many server failures
        /**
         * One hour, the minimum gap between two counted server failures of one receipt.
         */
        const val SERVER_FAILURE_SPACING_MS = 60 * 60 * 1000L
        const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000     // drop replays older than 7 days
    }
}
