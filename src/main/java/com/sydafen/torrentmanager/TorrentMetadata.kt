/*
 * Holds a torrent's name, info hash and file list, which defaults to empty.
 */
package com.sydafen.torrentmanager

data class TorrentMetadata(val name: String, val infoHash: String, val files: List<TorrentFileInfo> = emptyList())
