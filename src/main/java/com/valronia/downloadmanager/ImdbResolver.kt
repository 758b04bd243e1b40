package com.valronia.downloadmanager

/** Maps a TMDB show id to an IMDB id. */
interface ImdbResolver {
    /**
     * Null when no IMDB id is found for the show.
     */
    suspend fun imdbIdForShow(tmdbId: Int): String?
}
