package com.valronia.downloadmanager

/** One source option: a magnet link with its quality, size and swarm counts. */
data class SourceOption(
    val magnetUrl: String,
    val quality: String,
    val size: String,
    val seeds: Int,
    val peers: Int,
    val title: String,
)
