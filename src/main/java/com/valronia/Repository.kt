/*
 * Wraps three Retrofit services, each built lazily on first use, behind suspend functions that the
 * screens call. Catalogue, detail and manga reads go through read, which runs the request on IO
 * and turns any failure except cancellation into a logged warning and a fallback value. Torrent
 * lookups go through AppSources and map each result to TorrentSource; the IMDb-based lookup first
 * resolves the id through tmdb. The trailer, runtime and manga text helpers only reshape data they
 * are given.
 */
package com.valronia

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's data: catalogue, title details, torrents and manga. Every function switches to the IO
 * dispatcher itself. Catalogue, detail and manga reads never throw: a failed request gives an empty
 * list or null. Torrent searches throw, so the caller can tell a failure from "no sources".
 */
object Repository {

    private const val TAG = "Repository"

    /**
     * Each service is created on first use from its base URL; tmdb is internal so other code in
     * the module can call it directly.
     */
    private val kflix: KflixApi by lazy { Http.retrofit(Config.KFLIX_BASE).create(KflixApi::class.java) }
    internal val tmdb: TmdbApi by lazy { Http.retrofit(Config.TMDB_BASE).create(TmdbApi::class.java) }
    private val manga: MangaApi by lazy { Http.retrofit(Config.MANGA_BASE).create(MangaApi::class.java) }

    /**
     * Runs block on the IO dispatcher; what names the request in the log line, and fallback is
     * what comes back on failure.
     */
    private suspend fun <T> read(what: String, fallback: T, block: suspend () -> T): T =
        withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "$what failed: ${e.message}")
                fallback
            }
        }

    // Catalogue lists

    suspend fun getTrendingMovies(): List<Movie> =
        read("trending", emptyList()) { tmdb.trendingMovies().results.orEmpty() }

    suspend fun getPopularMovies(): List<Movie> =
        read("popular movies", emptyList()) { tmdb.popularMovies().results.orEmpty() }

    suspend fun getAiringTodayTV(): List<TVShow> =
        read("airing today", emptyList()) { tmdb.airingTodayTV().results.orEmpty() }

    suspend fun getPopularTV(): List<TVShow> =
        read("popular tv", emptyList()) { tmdb.popularTV().results.orEmpty() }

    /** Japanese animation series (genre 16). */
    suspend fun getAnimeList(): List<TVShow> =
        read("anime", emptyList()) { tmdb.discoverTV("ja", "16").results.orEmpty() }

    /**
     * Each TV result becomes a KDramaItem of type "tv", with blank text for a missing name or
     * overview, 0.0 for a missing rating and first_air_date as its date.
     */
    suspend fun getKDramaSeries(): List<KDramaItem> = read("k-drama series", emptyList()) {
        tmdb.discoverTV("ko").results.orEmpty().map {
            KDramaItem(it.id, "tv", it.name.orEmpty(), it.overview.orEmpty(), it.posterPath,
                it.backdropPath, it.voteAverage ?: 0.0, it.firstAirDate.orEmpty())
        }
    }

    /**
     * Movies use displayTitle, which falls back to name when title is null, and release_date as
     * the date.
     */
    suspend fun getKDramaMovies(): List<KDramaItem> = read("k-drama movies", emptyList()) {
        tmdb.discoverMovies("ko").results.orEmpty().map {
            KDramaItem(it.id, "movie", it.displayTitle, it.overview.orEmpty(), it.posterPath,
                it.backdropPath, it.voteAverage ?: 0.0, it.releaseDate.orEmpty())
        }
    }

    /**
     * These four read from the kflix service, whose answers wrap the list in content.
     */
    suspend fun getAnimeMovies(): List<Movie> =
        read("anime movies", emptyList()) { kflix.getAnimeMovies().content.orEmpty() }

    suspend fun getAnimeSeries(): List<Movie> =
        read("anime series", emptyList()) { kflix.getAnimeSeries().content.orEmpty() }

    suspend fun searchMovies(query: String): List<Movie> =
        read("movie search", emptyList()) { kflix.searchMovies(query).content.orEmpty() }

    suspend fun searchTV(query: String): List<Movie> =
        read("tv search", emptyList()) { kflix.searchTV(query).content.orEmpty() }

    // Movie details

    suspend fun getMovieDetail(id: Int): MovieDetail? =
        read("movie $id", null) { kflix.getMovieDetail(id).content }

    suspend fun getMovieVideos(id: Int): List<MovieVideo> =
        read("movie $id videos", emptyList()) { kflix.getMovieVideos(id).content.orEmpty() }

    suspend fun getMovieCredits(id: Int): List<MovieCast> =
        read("movie $id credits", emptyList()) { kflix.getMovieCredits(id).content?.cast.orEmpty() }

    suspend fun getSimilarMovies(id: Int): List<Movie> =
        read("movie $id similar", emptyList()) { kflix.getSimilarMovies(id).content.orEmpty() }

    /**
     * A blank IMDb id is turned into null, so callers see either a non-blank id or null.
     */
    suspend fun getMovieImdbId(id: Int): String? =
        read("movie $id external ids", null) { tmdb.movieExternalIds(id).imdbId?.ifBlank { null } }

    /** The YouTube URL of the first trailer, else of the first YouTube video; null without one. */
    fun getTrailerUrl(videos: List<MovieVideo>): String? {
        // Only YouTube entries with a key count; the site check ignores case, so "youtube" matches
        // too.
        val youtube = videos.filter { it.site.equals("YouTube", ignoreCase = true) && !it.key.isNullOrBlank() }
        // A Trailer is preferred, else the first YouTube video of any type, so [Teaser, Trailer]
        // gives the Trailer; the type check is case-sensitive.
        val video = youtube.firstOrNull { it.type == "Trailer" } ?: youtube.firstOrNull() ?: return null
        return "https://www.youtube.com/watch?v=${video.key}"
    }

    /** 135 gives "2h 15m", 45 gives "45m", 120 gives "2h"; null or 0 gives null. */
    fun formatRuntime(runtime: Int?): String? {
        // Negative values are treated like zero and give null.
        if (runtime == null || runtime <= 0) return null
        val hours = runtime / 60
        val minutes = runtime % 60
        // Zero parts are dropped, so 60 gives "1h" and 59 gives "59m".
        return when {
            hours == 0 -> "${minutes}m"
            minutes == 0 -> "${hours}h"
            else -> "${hours}h ${minutes}m"
        }
    }

    // TV details

    suspend fun getTVDetail(id: Int): TVDetail? = read("tv $id", null) { tmdb.tvDetail(id) }

    suspend fun getTVVideos(id: Int): List<MovieVideo> =
        read("tv $id videos", emptyList()) { tmdb.tvVideos(id).results.orEmpty() }

    suspend fun getTVCredits(id: Int): List<MovieCast> =
        read("tv $id credits", emptyList()) { tmdb.tvCredits(id).cast.orEmpty() }

    suspend fun getSimilarTV(id: Int): List<TVShow> =
        read("tv $id similar", emptyList()) { tmdb.similarTV(id).results.orEmpty() }

    suspend fun getSeasonEpisodes(id: Int, season: Int): List<TVEpisode> =
        read("tv $id season $season", emptyList()) { tmdb.season(id, season).episodes.orEmpty() }

    // Torrents

    /** Text search for a movie, for example "Arrival 2016". */
    suspend fun getMovieTorrents(title: String, year: Int?, type: String = "movie"): List<TorrentSource> =
        withContext(Dispatchers.IO) {
            // listOfNotNull drops a null year, so ("Arrival", null) gives "Arrival" with no
            // trailing space.
            val query = listOfNotNull(title, year?.toString()).joinToString(" ")
            AppSources.searchTorrents("q" to query, "type" to type).map { it.toTorrentSource() }
        }

    /** Torrents filed under the movie's IMDb id; none when the id can't be found. */
    suspend fun getMovieTorrentsByTmdbId(id: Int): List<TorrentSource> {
        // The id lookup runs through read, so a failed lookup also ends in an empty list; only the
        // search itself can throw.
        val imdbId = getMovieImdbId(id) ?: return emptyList()
        return withContext(Dispatchers.IO) {
            AppSources.searchTorrents("imdb_id" to imdbId).map { it.toTorrentSource() }
        }
    }

    suspend fun getEpisodeTorrents(title: String, season: Int, episode: Int, tmdbId: Int?): List<TorrentSource> =
        withContext(Dispatchers.IO) {
            // A null tmdbId is passed to the finder as 0, the same as for seasons below.
            AppSources.finder.forEpisode(tmdbId ?: 0, title, season, episode).map { it.toTorrentSource() }
        }

    /** The season's packs; without one, the season's single episodes. */
    suspend fun getSeasonTorrents(title: String, season: Int, tmdbId: Int?): List<TorrentSource> =
        withContext(Dispatchers.IO) {
            val sources = AppSources.finder.forSeason(tmdbId ?: 0, title, season)
            // Packs win when there are any; otherwise the episode lists of the season map are
            // joined into one list.
            sources.packs.ifEmpty { sources.episodes.values.flatten() }.map { it.toTorrentSource() }
        }

    // Manga

    suspend fun getMangaList(limit: Int = 21, offset: Int): List<MangaItem> =
        read("manga list", emptyList()) { manga.list(limit, offset).data.orEmpty() }

    /**
     * Prefers the English title, else the first title in the map; no attributes, no titles or an
     * empty map give "Untitled".
     */
    fun getMangaTitle(item: MangaItem): String =
        item.attributes?.title?.let { it["en"] ?: it.values.firstOrNull() } ?: "Untitled"

    /**
     * Same choice as the title, but with an empty string as the last resort.
     */
    fun getMangaDescription(item: MangaItem): String =
        item.attributes?.description?.let { it["en"] ?: it.values.firstOrNull() }.orEmpty()

    suspend fun getMangaChapters(mangaId: String): List<MangaChapter> =
        read("manga $mangaId chapters", emptyList()) { manga.chapters(mangaId).data.orEmpty() }

    /** The page image URLs of a chapter, in reading order. */
    suspend fun getMangaPages(chapterId: String): List<String> = read("chapter $chapterId", emptyList()) {
        val answer = manga.pages(chapterId)
        // Without a base URL or a hash no page URL can be built, so the result is an empty list.
        val base = answer.baseUrl ?: return@read emptyList()
        val hash = answer.chapter?.hash ?: return@read emptyList()
        // Each file name becomes base/data/hash/name, kept in the order the server lists them.
        answer.chapter.data.orEmpty().map { "$base/data/$hash/$it" }
    }
}
