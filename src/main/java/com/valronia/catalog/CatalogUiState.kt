/*
 * Holds the immutable catalog screen state, which starts loading with an empty query and empty
 * lists, keeping anime movies and anime series apart from the general item list.
 */
package com.valronia.catalog

import com.valronia.home.MediaItemUi

data class CatalogUiState(
    val query: String = "",
    val loading: Boolean = true,
    val items: List<MediaItemUi> = emptyList(),
    val animeMovies: List<MediaItemUi> = emptyList(),
    val animeSeries: List<MediaItemUi> = emptyList(),
    val showSearchResults: Boolean = false,
    val searchLabel: String = "",
)
