/*
 * Runs the four TV fetches concurrently and combines them into one LoadedTv; inside
 * coroutineScope, any failing fetch cancels the rest and is rethrown.
 */
package com.valronia.mediainfo

import com.valronia.Repository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads all TV show data concurrently. */
internal suspend fun loadTvLoaded(id: Int): MediaInfoViewModel.LoadedTv = coroutineScope {
    // All four requests start before any await, so total time tracks the slowest one.
    val detailD = async { loadTvDetail(id) }
    val videosD = async { loadTvVideos(id) }
    val castD = async { loadTvCast(id) }
    val similarD = async { loadTvSimilar(id) }

    val detail = detailD.await()
    val trailerUrl = Repository.getTrailerUrl(videosD.await())
    val cast = castD.await()
    val similar = similarD.await()

    MediaInfoViewModel.LoadedTv(
        detail = detail,
        trailerUrl = trailerUrl,
        credits = cast,
        similar = similar,
    )
}
