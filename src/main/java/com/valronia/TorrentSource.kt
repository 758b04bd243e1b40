package com.valronia

import com.valronia.downloadmanager.SourceOption

/** One torrent the user can download: a magnet with its quality, size and swarm counts. */
data class TorrentSource(
    val magnetUrl: String,
    val quality: String,
    val size: String,
    val seeds: Int,
    val peers: Int,
    val title: String
)

fun SourceOption.toTorrentSource() = TorrentSource(magnetUrl, quality, size, seeds, peers, title)
