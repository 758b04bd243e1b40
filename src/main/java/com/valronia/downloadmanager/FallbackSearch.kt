package com.valronia.downloadmanager

/** Fallback magnet search by free-text query. */
interface FallbackSearch {
    /**
     * Takes free text, not an id, and returns ready options.
     */
    suspend fun search(query: String): List<SourceOption>
}
