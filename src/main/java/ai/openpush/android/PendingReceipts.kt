package ai.openpush.android

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The durable, bounded receipt journal, stored in `SharedPreferences` as one JSON
 * array and capped at [CAP] (oldest evicted). The in-JVM lock serializes every
 * read-modify-write. Not process-safe: a second process touching the same journal
 * could lose entries.
 */
class PendingReceipts(
    private val prefs: () -> SharedPreferences?,
    private val key: String = KEY,
    private val now: () -> Long,
) {

    /** One staged receipt: the event `type`, the `messageId` (the per-event JSON
     *  `message_id` field), and the `recordedAt` time taken from `now`. */
    data class Entry(val type: String, val messageId: String, val recordedAt: Long) {
        /** Identity used to de-duplicate entries: `type|messageId`. */
        val dedupeKey: String
            get() = "$type|$messageId"
    }

    private val lock = Any()
    private val entries: MutableList<Entry> = mutableListOf()
    private var loaded = false

    /** The journaled-entry count. */
    val size: Int
        get() = synchronized(lock) { loadLocked(); entries.size }

    /** Journal one receipt entry, evicting the oldest past [CAP] (FIFO).
     *  De-duplicated by `type` + `messageId`. Returns whether this call added an entry. */
    fun stage(type: String, messageId: String): Boolean = synchronized(lock) {
        loadLocked()
        val entry = Entry(type, messageId, now())
        // A duplicate keeps the first entry and its original recordedAt, and nothing is persisted.
        if (entries.any { it.dedupeKey == entry.dedupeKey }) return@synchronized false
        entries += entry
        // Staging the 51st entry evicts the one at index 0.
        while (entries.size > CAP) entries.removeAt(0)
        persistLocked()
        true
    }

    /** Hands every journaled entry to [sink], then clears the journal. */
    fun drain(sink: (Entry) -> Unit) {
        synchronized(lock) {
            loadLocked()
            if (entries.isEmpty()) return
            // If sink throws, nothing is cleared, so entries already handed over are handed over
            // again on the next drain.
            entries.forEach(sink)
            entries.clear()
            persistLocked()
        }
    }

    private fun loadLocked() {
        if (loaded) return
        // With no prefs, loaded stays false and loading is retried on the next call. Staged
        // entries stay in memory only until then.
        val prefs = prefs() ?: return
        // This is set before parsing, so a corrupt journal is read once and not retried.
        loaded = true
        // Merge order matters past CAP: the persisted journal is older than anything
        // staged in memory since, so appending disk + memory and re-trimming from the
        // head keeps the newer in-memory entries and drops the oldest persisted ones.
        val merged = mutableListOf<Entry>()
        try {
            val array = JSONArray(prefs.getString(key, null) ?: "[]")
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val type = obj.optString("type")
                val messageId = obj.optString("message_id")
                if (type.isNotEmpty() && messageId.isNotEmpty()) {
                    // An entry without recorded_at is stamped with the current time.
                    merged += Entry(type, messageId, obj.optLong("recorded_at", now()))
                }
            }
        } catch (_: Throwable) {
            // Corrupt journal — log rather than throw.
            OpenPush.onLog.invoke("staged receipts ignored — invalid JSON")
        }
        if (merged.isEmpty()) {
            // Entries staged before prefs were available are written out now.
            if (entries.isNotEmpty()) persistLocked()
            return
        }
        merged += entries
        entries.clear()
        // distinctBy keeps the first occurrence, so a persisted entry wins over an in-memory
        // duplicate and keeps its older time.
        entries.addAll(merged.distinctBy { it.dedupeKey }.takeLast(CAP))
        persistLocked()
    }

    private fun persistLocked() {
        val prefs = (if (loaded) prefs() else null) ?: return // Uninitialized: leave prior bytes untouched.
        val editor = prefs.edit() ?: return
        // An empty journal removes the key instead of storing "[]".
        if (entries.isEmpty()) {
            editor.remove(key)
        } else {
            val array = JSONArray()
            entries.forEach {
                array.put(JSONObject().put("type", it.type).put("message_id", it.messageId).put("recorded_at", it.recordedAt))
            }
            editor.putString(key, array.toString())
        }
        // apply writes asynchronously, and the caller does not wait for disk.
        editor.apply()
    }

    companion object {
        /** Maximum number of journaled entries; the oldest are evicted past it. */
        const val CAP = 50

        const val KEY = "openpush.stagedReceipts"
    }
}
