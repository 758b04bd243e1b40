/*
 * Holds chosen episode numbers, quality labels and a season string together.
 */
package com.valronia.downloads

internal data class EpisodeSelector(
    val episodes: List<Int>,
    val qualities: List<String>,
    val season: String,
)
