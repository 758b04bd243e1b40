package com.valronia

/**
 * Addresses of the servers the app reads. Base URLs end in "/" because Retrofit requires it.
 */
object Config {
    const val KFLIX_BASE = "https://kflix.example/api/"
    const val TMDB_BASE = "https://api.tmdb.example/3/"
    const val TMDB_IMAGE_BASE = "https://image.tmdb.example/t/p/"
    const val TORRENT_SEARCH_BASE = "https://torrents.example/"
    const val TORRENT_SEARCH_URL = "${TORRENT_SEARCH_BASE}api/search"
    const val MANGA_BASE = "https://api.manga.example/"
    const val SPORTS_BASE = "https://sports.example/api/"
    const val VIDSRC_BASE = "https://vidsrc.example/embed"
    const val VIDLOVE_BASE = "https://vidlove.example/embed"

    /** Full image URL for a TMDB path such as "/abc.jpg" at [size] ("w342"); "" for a null path. */
    fun tmdbImage(path: String?, size: String): String =
        if (path.isNullOrBlank()) "" else "$TMDB_IMAGE_BASE$size$path"

    fun movieEmbedUrl(id: Int) = "$VIDLOVE_BASE/movie/$id"

    fun tvEmbedUrl(id: Int, season: Int, episode: Int) = "$VIDLOVE_BASE/tv/$id/$season/$episode"

    fun vidsrcMovieUrl(id: Int) = "$VIDSRC_BASE/movie/$id"

    fun vidsrcTvUrl(id: Int, season: Int, episode: Int) = "$VIDSRC_BASE/tv/$id/$season/$episode"
}
