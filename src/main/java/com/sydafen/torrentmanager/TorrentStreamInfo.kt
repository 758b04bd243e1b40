/*
 * Holds a torrent file's id, file index, piece index and count, and path.
 */
package com.sydafen.torrentmanager

data class TorrentStreamInfo(val torrentId: String, val fileIndex: Int, val pieceIndex: Int, val pieceCount: Int, val path: String)
