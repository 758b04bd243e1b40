/*
 * Display-ready poster card data: preformatted rating and year, and a nullable poster.
 */
package com.valronia.home

data class MediaItemUi(
    val id: Int,
    val title: String,
    val posterUrl: String?,
    val rating: String,
    val year: String,
    val mediaType: String,
)
