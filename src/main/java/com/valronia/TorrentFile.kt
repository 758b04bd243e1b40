package com.valronia

/** A file of a torrent: its index in the torrent, its file name, size in bytes and path inside it. */
data class TorrentFile(val index: Int, val name: String, val size: Long, val path: String)
