/*
 * Holds display-ready fields for one hero item, all text except the numeric id.
 */
package com.valronia.home

data class HeroUi(
    val id: Int,
    val title: String,
    val rating: String,
    val year: String,
    val overview: String,
    val backdropUrl: String,
    val mediaType: String
)
