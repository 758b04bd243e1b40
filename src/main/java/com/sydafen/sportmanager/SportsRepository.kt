/*
 * Serves match lists and fixed sidebar categories, backed by a disk cache in the app's cache
 * directory. matches first tries a fresh cached body for the query's key. Otherwise it fetches
 * from SportsApi, stores the raw body and parses it. If any step of that fails, it falls back to a
 * cached body of any age. Each result passes through filterByQuery, and findMatchById builds on
 * matches.
 */
package com.sydafen.sportmanager

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SportsRepository(context: Context) {

    companion object {
        /**
         * Ages are in milliseconds, so cached match lists count as fresh for 120000 ms.
         */
        const val MATCHES_TTL = 2 * 60_000L      // 2 min
        const val STREAMS_TTL = 30_000L          // 30 sec
        const val CATEGORIES_TTL = 24 * 60 * 60_000L

        // Fixed sidebar categories, keyed by numeric genre id or a special query.
        val DEFAULT_CATEGORIES = listOf(
            Category("all-today", "All Live & Upcoming"),
            Category("1", "Soccer"),
            Category("7", "Basketball"),
            Category("8", "American Football"),
            Category("2", "Motorsport"),
            Category("3", "Fighting / Boxing"),
            Category("9", "Baseball"),
            Category("11", "Hockey"),
            Category("10", "Tennis"),
            Category("channels", "TV Channels"),
        )
    }

    private val disk = DiskCache(File(context.applicationContext.cacheDir, "sports"))

    suspend fun categories(force: Boolean = false): List<Category> = DEFAULT_CATEGORIES

    suspend fun matches(query: String, force: Boolean = false): Result<List<Match>> =
        withContext(Dispatchers.IO) {
            // Each query gets its own cache entry, so genre ids such as "1" and "7" store separate
            // copies even though both fetch the same live/upcoming URL.
            val key = "matches:$query"
            val cached = disk.read(key)
            // With force set, the fresh read is skipped, but cached stays available for the
            // failure fallback below.
            if (!force && cached != null && cached.ageMs <= MATCHES_TTL) {
                // If the cached body fails to parse, this yields null and control falls through to
                // a network fetch.
                runCatching {
                    if (query == "channels") SportsApi.parseChannels(cached.body)
                    else SportsApi.parseEvents(cached.body)
                }.getOrNull()?.let { list ->
                    return@withContext Result.success(filterByQuery(list, query))
                }
            }
            try {
                val url = when (query) {
                    "channels" -> SportsApi.channels()
                    else -> SportsApi.liveUpcoming()
                }
                val body = SportsApi.get(url)
                // The raw body is written before parsing, so it is cached even if the parse below
                // throws.
                disk.put(key, body)
                val list = if (query == "channels") SportsApi.parseChannels(body)
                           else SportsApi.parseEvents(body)
                Result.success(filterByQuery(list, query))
            } catch (e: Exception) {
                // Network failed: fall back to any cached body, however old.
                if (cached != null) {
                    runCatching {
                        if (query == "channels") SportsApi.parseChannels(cached.body)
                        else SportsApi.parseEvents(cached.body)
                    }.getOrNull()?.let { list ->
                        return@withContext Result.success(filterByQuery(list, query))
                    }
                }
                Result.failure(e)
            }
        }

    private fun filterByQuery(list: List<Match>, query: String): List<Match> = when {
        query == "all-today" || query == "live" || query == "channels" -> list
        else -> {
            // Genre sidebar tap: query is the numeric genre id (as string).
            val gid = query.toIntOrNull()
            // For query "7" only matches with genreId 7 remain; a non-numeric query is compared to
            // category ignoring case.
            if (gid != null) list.filter { it.genreId == gid }
            else list.filter { it.category.equals(query, ignoreCase = true) }
        }
    }

    /** Look up a match by id among today's matches and the TV channels. */
    suspend fun findMatchById(id: String): Match? {
        // Failures become empty lists, so an unreachable network gives null rather than an error.
        val all = matches("all-today").getOrNull() ?: emptyList()
        val channels = matches("channels").getOrNull() ?: emptyList()
        return (all + channels).find { it.id == id }
    }

    suspend fun streams(src: Source, force: Boolean = false): Result<List<Stream>> =
        Result.success(emptyList())

    fun clearCache() = disk.clear()
}
