/*
 * Events the session emits, one subclass per kind, each carrying the torrent id; StateChanged
 * records both states and an optional message, and MetadataLoaded carries the file list, empty by
 * default.
 */
package com.sydafen.torrentmanager

sealed class TorrentEvent {
    data class StateChanged(val torrentId: String, val from: TorrentState, val to: TorrentState, val message: String? = null) : TorrentEvent()
    data class Error(val torrentId: String, val message: String) : TorrentEvent()
    data class Finished(val torrentId: String) : TorrentEvent()
    data class Paused(val torrentId: String) : TorrentEvent()
    data class Resumed(val torrentId: String) : TorrentEvent()
    data class MetadataLoaded(val torrentId: String, val files: List<TorrentFileInfo> = emptyList()) : TorrentEvent()
}
