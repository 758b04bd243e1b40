package com.valronia.mediainfo

/**
 * One selectable season.
 */
data class SeasonUi(
    val number: Int,
    val label: String,
    val episodeCount: Int,
)
