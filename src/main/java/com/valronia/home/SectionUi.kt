package com.valronia.home

import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * One titled row of posters on Home, with the destination of its "See all".
 */
data class SectionUi(
    val key: String,
    @param:StringRes val titleRes: Int,
    val items: List<MediaItemUi>,
    @param:IdRes val destinationId: Int,
)
