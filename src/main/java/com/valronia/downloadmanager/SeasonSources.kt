package com.valronia.downloadmanager

/** All usable torrent sources for one season. */
data class SeasonSources(
    val packs: List<SourceOption>,
    val episodes: Map<Int, List<SourceOption>>
) {
    /**
     * An episode key mapped to an empty list still counts as non-empty.
     */
    val isEmpty: Boolean get() = packs.isEmpty() && episodes.isEmpty()
}
