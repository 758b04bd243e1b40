/*
 * Builds an embed player URL for a movie or a TV episode, choosing the Config builder by source
 * name.
 */
package com.valronia

object EmbedSources {
    const val VIDSRC = "vidsrc"
    const val VIDLOVE = "vidlove"

    /** The embed source used by default. */
    const val DEFAULT = VIDSRC

    fun url(source: String, type: String, id: Int, season: Int = 1, episode: Int = 1): String {
        // Any type other than "movie" takes the TV path, which uses season and episode.
        val isMovie = type == "movie"
        return when (source) {
            VIDLOVE, "rivestream" -> if (isMovie) Config.movieEmbedUrl(id)
            else Config.tvEmbedUrl(id, season, episode)
            else -> if (isMovie) Config.vidsrcMovieUrl(id)
            else Config.vidsrcTvUrl(id, season, episode)
        }
    }
}
