package com.valronia.downloads

/** UI model for one torrent option. */
data class TorrentOptionUi(
    val key: String,
    val title: String,
    val quality: String,
    val size: String,
    val seeds: String?,
    val peers: String?,
    val onClick: DlEvent,
)
