package com.valronia.home

import com.valronia.KDramaItem
import com.valronia.Movie
import com.valronia.TVShow

/**
 * Holds a preloaded catalogue until the home screen consumes it.
 */
object HomePreload {
    data class Catalogue(
        val trending: List<Movie>,
        val tv: List<TVShow>,
        val anime: List<TVShow>,
        val kdrama: List<KDramaItem>,
    )

    /**
     * Volatile so a catalogue stored on one thread is seen by the thread that consumes it.
     */
    @Volatile
    private var pending: Catalogue? = null

    fun store(catalogue: Catalogue) {
        pending = catalogue
    }

    /** Returns the preloaded catalogue once, then forgets it. */
    fun consume(): Catalogue? {
        val result = pending
        // Cleared so a stored catalogue is returned once; later calls get null.
        pending = null
        return result
    }
}
