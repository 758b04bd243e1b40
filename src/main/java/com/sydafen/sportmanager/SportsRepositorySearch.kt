package com.sydafen.sportmanager

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Searches all of today's live and upcoming matches, not just one category's
 * subset, and filters them with [com.sydafen.sportmanager.SportsSearch.filter].
 */
suspend fun SportsRepository.search(query: String): List<Match> = coroutineScope {
    // Both lists are fetched concurrently, and a failed fetch adds nothing. distinctBy keeps the
    // first copy of a repeated id.
    val allToday = listOf("all-today", "live")
        .map { cat ->
            async {
                matches(cat).getOrNull() ?: emptyList()
            }
        }
        .awaitAll()
        .flatten()
        .distinctBy { it.id }
    SportsSearch.filter(allToday, query)
}
