/*
 * Describes one match: title, category, date, an optional poster, optional home and away teams,
 * and whether it is popular.
 */
package com.sydafen.sportmanager

/**
 * Callers may omit genreId, which defaults to 0, and sources and streams, which default to empty
 * lists.
 */
data class Match(
    val id: String,
    val title: String,
    val category: String,
    val genreId: Int = 0,
    val date: Long,
    val poster: String?,
    val popular: Boolean,
    val home: Team?,
    val away: Team?,
    val sources: List<Source> = emptyList(),
    val streams: List<Stream> = emptyList(),
)
