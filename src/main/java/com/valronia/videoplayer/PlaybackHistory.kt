/*
 * Keeps a most-recent-first list of playback positions, stored as one JSON array string in private
 * shared preferences. saveProgress reads the whole list through getAll, removes entries for the
 * same item, puts the new record first, trims the list and writes it all back, while getRecord and
 * getAll only read. Every call re-parses the stored string, so nothing is cached between calls.
 */
package com.valronia.videoplayer

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object PlaybackHistory {
    private const val PREFS_NAME = "playback_history_prefs"
    private const val KEY_HISTORY = "history_json"

    /**
     * Once 50 distinct items are stored, saving a new one drops the oldest entry from the end.
     */
    private const val MAX_ITEMS = 50

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveProgress(
        context: Context,
        key: String,
        title: String,
        uriString: String,
        positionMs: Long,
        durationMs: Long
    ) {
        if (key.isBlank()) return
        // Positions with no known length are never stored, which keeps getPercent meaningful for
        // saved records.
        if (durationMs <= 0) return

        val all = getAll(context).toMutableList()
        // Drop any earlier entry for the same item so it moves to the front
        all.removeAll { it.key == key || it.uriString == uriString }

        val record = PlaybackRecord(
            key = key,
            title = title,
            uriString = uriString,
            positionMs = positionMs,
            durationMs = durationMs,
            timestamp = System.currentTimeMillis()
        )

        all.add(0, record)

        val limited = all.take(MAX_ITEMS)

        val arr = JSONArray()
        limited.forEach { item ->
            val obj = JSONObject().apply {
                put("key", item.key)
                put("title", item.title)
                put("uriString", item.uriString)
                put("positionMs", item.positionMs)
                put("durationMs", item.durationMs)
                put("timestamp", item.timestamp)
            }
            arr.put(obj)
        }

        // The whole array is rewritten on every save; apply updates the in-memory preferences at
        // once and writes to disk in the background.
        getPrefs(context).edit().putString(KEY_HISTORY, arr.toString()).apply()
    }

    fun getRecord(context: Context, key: String): PlaybackRecord? {
        if (key.isBlank()) return null
        // The argument is also matched against stored URIs, so passing a URI string finds the same
        // record as its key.
        return getAll(context).firstOrNull { it.key == key || it.uriString == key }
    }

    fun getAll(context: Context): List<PlaybackRecord> {
        val raw = getPrefs(context).getString(KEY_HISTORY, "[]") ?: "[]"
        val list = mutableListOf<PlaybackRecord>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    PlaybackRecord(
                        key = obj.optString("key", ""),
                        title = obj.optString("title", ""),
                        uriString = obj.optString("uriString", ""),
                        positionMs = obj.optLong("positionMs", 0L),
                        durationMs = obj.optLong("durationMs", 0L),
                        timestamp = obj.optLong("timestamp", 0L)
                    )
                )
            }
        } catch (_: Exception) {
            // One malformed element makes the whole history read as empty, and the next
            // saveProgress then overwrites the stored string with just its new record.
            return emptyList()
        }
        return list
    }
}
