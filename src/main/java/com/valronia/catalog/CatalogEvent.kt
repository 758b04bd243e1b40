/*
 * Defines the catalog's user input, either a changed search query or a tapped media item.
 */
package com.valronia.catalog

import com.valronia.home.MediaItemUi

sealed interface CatalogEvent {
    data class QueryChanged(val query: String) : CatalogEvent
    data class ItemClick(val item: MediaItemUi) : CatalogEvent
}
