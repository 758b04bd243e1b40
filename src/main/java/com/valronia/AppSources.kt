/*
 * Builds the app's shared torrent source finder on lazily created HTTP clients. The text search
 * turns the search service's hits into source options, and the IMDb lookup goes through TMDB's
 * external ids.
 */
package com.valronia

import com.valronia.downloadmanager.FallbackSearch
import com.valronia.downloadmanager.ImdbResolver
import com.valronia.downloadmanager.SourceFinder
import com.valronia.downloadmanager.SourceOption
import com.valronia.downloadmanager.prettySize
import com.valronia.downloadmanager.qualityOf
import okhttp3.HttpUrl.Companion.toHttpUrl

/** The torrent source finder the app shares: EZTV by IMDb id, then the text search. */
object AppSources {
    /**
     * Created on first use, against the torrent search base URL.
     */
    internal val yts: YtsApi by lazy { Http.retrofit(Config.TORRENT_SEARCH_BASE).create(YtsApi::class.java) }

    val finder: SourceFinder by lazy {
        SourceFinder(
            Http.client,
            object : FallbackSearch {
                // The fallback search always asks for TV results.
                override suspend fun search(query: String) = searchTorrents("q" to query, "type" to "tv")
            },
            object : ImdbResolver {
                // A failed TMDB lookup gives null instead of an exception.
                override suspend fun imdbIdForShow(tmdbId: Int) =
                    runCatching { Repository.tmdb.tvExternalIds(tmdbId).imdbId }.getOrNull()
            },
        )
    }

    /** Runs the torrent text search with the given query parameters. */
    internal suspend fun searchTorrents(vararg params: Pair<String, String>): List<SourceOption> {
        // Each pair becomes a query parameter in order, so ("q", "x") and ("type", "tv") add
        // q=x&type=tv.
        val url = Config.TORRENT_SEARCH_URL.toHttpUrl().newBuilder()
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // A missing hit list gives an empty result, and hits without a magnet are dropped.
        return yts.searchTorrents(url.toString()).hits.orEmpty().mapNotNull { it.toOption() }
    }

    private fun YtsHit.toOption(): SourceOption? {
        val magnet = magnetUrl?.takeIf { it.isNotBlank() } ?: return null
        val name = title.orEmpty()
        // Quality falls back to one read from the title; missing size, seeds and peers count as 0.
        return SourceOption(
            magnetUrl = magnet,
            quality = quality ?: qualityOf(name),
            size = prettySize(bytes ?: 0L),
            seeds = seeds ?: 0,
            peers = peers ?: 0,
            title = name,
        )
    }
}
