/*
 * Carries one catalog entry for a poster card; posterPath may be null.
 */
package com.valronia

data class PosterItem(
    val id: Int,
    val title: String,
    val posterPath: String?,
    val rating: Double,
    val year: String,
    val type: String
)
