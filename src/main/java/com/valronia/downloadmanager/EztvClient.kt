/*
 * Fetches every torrent the EZTV index lists for one IMDB id and rotates across several mirror
 * hosts when a request fails. forShow takes a mutex, serves from the cache or calls load, and load
 * walks the pages through fetchPage. fetchPage tries the last mirror that answered first, then the
 * rest. The cache, the mutex and workingMirror are shared by all calls on one instance.
 */
package com.valronia.downloadmanager

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.math.ceil

/**
 * Resolves a show's torrents through the EZTV index, trying mirrors in order
 * and remembering which one answered. Non-empty results are cached per IMDB id;
 * the paginated index is walked up to MAX_PAGES pages.
 */
class EztvClient(client: OkHttpClient) {

    private companion object {
        const val TAG = "EztvClient"
        const val PAGE_SIZE = 100
        const val MAX_PAGES = 10 // cap of 1000 torrents per show

        val MIRRORS = listOf(
            "https://eztvx.to",
            "https://eztv.re",
            "https://eztv.ag"
        )
    }

    private val api: EztvApi = Retrofit.Builder()
        .baseUrl("https://eztvx.to/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(EztvApi::class.java)

    private val cache = HashMap<String, List<EztvTorrent>>()
    private val lock = Mutex()

    @Volatile
    private var workingMirror: String? = null

    /**
     * The mutex serialises whole loads, so concurrent calls for one id fetch only once. Empty
     * results are not cached, so the next call tries again.
     */
    suspend fun forShow(imdbId: String): List<EztvTorrent> = lock.withLock {
        cache[imdbId]?.let { return@withLock it }
        val all = load(imdbId)
        if (all.isNotEmpty()) cache[imdbId] = all
        all
    }

    private suspend fun load(imdbId: String): List<EztvTorrent> {
        val first = fetchPage(imdbId, 1) ?: return emptyList()
        val results = first.torrents.orEmpty().toMutableList()
        val total = first.count ?: results.size
        // For example, a count of 250 gives ceil(2.5) = 3 pages, and 5000 gives 50, capped to 10.
        // With no count and an empty first page, pages is 0 and the loop below does not run.
        val pages = ceil(total.toDouble() / PAGE_SIZE).toInt().coerceAtMost(MAX_PAGES)
        for (page in 2..pages) {
            // A page that fails on every mirror is skipped, so the result can be partial.
            fetchPage(imdbId, page)?.torrents?.let { results += it }
        }
        // Entries whose hash and magnet are both null share one null key, so only the first of
        // them is kept.
        return results.distinctBy { it.hash ?: it.magnetUrl }
    }

    private suspend fun fetchPage(imdbId: String, page: Int): EztvResponse? {
        // The last working mirror goes first, followed by the others in list order, with no
        // duplicate.
        val ordered = buildList {
            workingMirror?.let { add(it) }
            MIRRORS.filterNotTo(this) { it == workingMirror }
        }
        for (mirror in ordered) {
            val url = "$mirror/api/get-torrents?imdb_id=$imdbId&limit=$PAGE_SIZE&page=$page"
            val response = try {
                api.get(url)
            } catch (t: Throwable) {
                Log.w(TAG, "Mirror $mirror failed: ${t.message}")
                null
            }
            if (response != null) {
                workingMirror = mirror
                return response
            }
        }
        // Null means every mirror threw on this page.
        return null
    }
}
