/*
 * Immutable record for one K-drama entry; poster and backdrop paths may be null.
 */
package com.valronia

data class KDramaItem(
    val id: Int,
    val mediaType: String,
    val title: String,
    val overview: String,
    val posterPath: String?,
    val backdropPath: String?,
    val voteAverage: Double,
    val releaseDate: String
)
