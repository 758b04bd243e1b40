package com.valronia.home

import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * File-private, so nothing outside this file can construct or read it.
 */
private data class SectionUi(
    val key: String,
    @param:StringRes val titleRes: Int,
    val items: List<MediaItemUi>,
    @param:IdRes val destinationId: Int,
)
