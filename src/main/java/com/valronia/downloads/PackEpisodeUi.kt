/*
 * Episode row that keeps a display size string alongside raw sizeBytes; fileIndex may be null.
 */
package com.valronia.downloads

data class PackEpisodeUi(
    val key: String,
    val label: String,
    val size: String,
    val watched: Int,
    val fileName: String,
    val path: String,
    val sizeBytes: Long,
    val magnet: String,
    val fileIndex: Int?,
)
