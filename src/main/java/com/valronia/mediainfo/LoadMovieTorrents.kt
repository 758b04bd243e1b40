package com.valronia.mediainfo

import com.valronia.Repository
import com.valronia.TorrentSource

/**
 * Fetch the torrent sources for a movie by its TMDB id, falling back to a
 * lookup by title and year when that finds nothing.
 */
suspend fun loadMovieTorrents(
    state: MediaInfoUiState,
    model: MediaInfoViewModel,
): List<TorrentSource> {
    val byId = Repository.getMovieTorrentsByTmdbId(state.mediaId)
    // The title-and-year search runs only when the id lookup finds nothing.
    return byId.ifEmpty {
        Repository.getMovieTorrents(state.title, model.movieYear, "movie")
    }
}
