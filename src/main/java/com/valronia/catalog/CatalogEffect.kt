/*
 * Defines the catalog's one-off effects; the only variant carries a media item's identifiers and
 * title for opening its detail.
 */
package com.valronia.catalog

sealed interface CatalogEffect {
    data class OpenDetail(val actionId: Int, val id: Int, val type: String, val title: String) : CatalogEffect
}
