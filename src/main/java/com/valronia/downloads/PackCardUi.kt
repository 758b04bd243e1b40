/*
 * Card state that holds its episode rows, with fileCount stored as its own field beside episodes.
 */
package com.valronia.downloads

data class PackCardUi(
    val title: String,
    val fileCount: Int,
    val meta: String,
    val thumbPath: String,
    val thumbSize: Long,
    val episodes: List<PackEpisodeUi>,
)
