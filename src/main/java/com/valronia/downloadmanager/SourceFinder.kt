package com.valronia.downloadmanager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import okhttp3.OkHttpClient

/**
 * Maps "what the user wants to download" (a TMDB show/season/episode) to a list of concrete
 * torrent candidates ([SourceOption]). EZTV is the primary, IMDb-keyed source; the [fallback]
 * search is used when EZTV has nothing for an episode, and for season packs.
 */
class SourceFinder(
    okHttp: OkHttpClient,
    internal val fallback: FallbackSearch,
    private val imdb: ImdbResolver,
) {
    private val eztv = EztvClient(okHttp)
    private val imdbCache = ConcurrentHashMap<Int, String>()

    /**
     * All candidate sources for one episode, best-first. EZTV is searched first; the
     * fallback only runs if EZTV has nothing for this episode.
     */
    suspend fun forEpisode(tmdbId: Int, showTitle: String, season: Int, episode: Int): List<SourceOption> {
        val eztvHits = eztvTorrents(tmdbId).filter { it.seasonInt == season && it.episodeInt == episode }
        val fromEztv = eztvHits.mapNotNull { it.toOption() }
        // When every EZTV hit fails toOption, this list is empty and the fallback search still
        // runs.
        if (fromEztv.isNotEmpty()) return ranked(fromEztv)

        // Season and episode are zero-padded, e.g. season 1, episode 2 gives "Show S01E02".
        val query = showTitle + " " + "S%02dE%02d".format(season, episode)
        val fallbackHits = fallback.search(query)
            .filter { matchesShow(it.title, showTitle) }
            .filter {
                val p = parseRelease(it.title)
                p.kind == ReleaseKind.EPISODE && p.season == season && p.episode == episode
            }
        return ranked(fallbackHits)
    }

    /**
     * A season's sources, with season packs kept separate from per-episode grabs. Season-pack
     * search (fallback, by query) and EZTV's per-show feed (filtered to this season) run concurrently.
     */
    suspend fun forSeason(tmdbId: Int, showTitle: String, season: Int): SeasonSources = coroutineScope {
        val packsListing = async {
            fallback.search("$showTitle " + "S%02d".format(season))
                .filter { matchesShow(it.title, showTitle) }
                .filter {
                    val p = parseRelease(it.title)
                    p.kind == ReleaseKind.SEASON_PACK && p.season == season
                }
                .let(::ranked)
        }
        // Individual episodes of the requested season, best seeders first.
        val eztvBySeason = async {
            // Episodes come out in ascending number, and an episode with no usable option is
            // dropped.
            eztvTorrents(tmdbId)
                .filter { it.seasonInt == season && it.episodeInt != null }
                .groupBy { it.episodeInt!! }
                .mapValues { (_, v) -> ranked(v.mapNotNull { it.toOption() }) }
                .filterValues { it.isNotEmpty() }
                .toSortedMap()
        }
        // In coroutineScope, a failure in either search cancels the other and is rethrown here.
        SeasonSources(packs = packsListing.await(), episodes = eztvBySeason.await())
    }

    /** Resolve the show's IMDb id (cached), then pull its full EZTV torrent feed. */
    internal suspend fun eztvTorrents(tmdbId: Int): List<EztvTorrent> {
        // Only non-blank ids are cached, stored without the "tt" prefix; an unresolved show is not
        // cached, so the resolver runs again on the next call, and such a show gets an empty list.
        val imdbId = imdbCache[tmdbId]
            ?: imdb.imdbIdForShow(tmdbId)?.removePrefix("tt")?.ifBlank { null }?.also { imdbCache[tmdbId] = it }
            ?: return emptyList()
        return eztv.forShow(imdbId)
    }

    /**
     * distinctBy keeps the first entry per magnet, and the stable sort leaves ties in seeders in
     * input order.
     */
    internal fun ranked(list: List<SourceOption>): List<SourceOption> =
        list.distinctBy { it.magnetUrl }.sortedByDescending { it.seeds }
}
