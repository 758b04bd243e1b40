package com.valronia.downloads

/** One season-all button for a [quality], covering [episodes] episodes. */
data class SeasonAllUi(
    val quality: String,
    val episodes: Int,
    val event: DlEvent,
)
