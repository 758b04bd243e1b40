/*
 * Runs four repository requests for one movie in parallel and combines their results into a Loaded
 * value.
 */
package com.valronia.mediainfo

import com.valronia.Repository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Loads movie detail, trailer, cast and similar movies concurrently. */
suspend fun loadMovieDetail(id: Int): MediaInfoViewModel.Loaded = coroutineScope {
    // Every request starts before any await, so they overlap; if one throws, coroutineScope
    // cancels the others.
    val detailDef  = async { Repository.getMovieDetail(id) }
    val videosDef  = async { Repository.getMovieVideos(id) }
    val creditsDef = async { Repository.getMovieCredits(id) }
    val similarDef = async { Repository.getSimilarMovies(id) }
    val detail  = detailDef.await()
    // The trailer URL is derived from the fetched videos only after they arrive.
    val trailerUrl = Repository.getTrailerUrl(videosDef.await())
    val cast    = creditsDef.await()
    val similar = similarDef.await()
    MediaInfoViewModel.Loaded(detail, trailerUrl, cast, similar)
}
