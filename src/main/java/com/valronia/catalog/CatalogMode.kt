/*
 * Lists the four catalog categories: movies, TV, KDRAMA and ANIME.
 */
package com.valronia.catalog

enum class CatalogMode {
    MOVIES, TV, KDRAMA, ANIME
}
