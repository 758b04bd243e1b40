/*
 * Carries title, ids, season, episode and torrent data as one JSON string.
 */
package com.valronia.mediainfo

data class DownloadArgs(
    val title: String,
    val torrentsJson: String,
    val batch: Boolean,
    val type: String,
    val mediaId: Int,
    val imdbId: String,
    val season: Int,
    val episode: Int,
)
