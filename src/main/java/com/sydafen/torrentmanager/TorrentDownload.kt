/*
 * Immutable snapshot of one torrent download: its state, progress, speeds, peers, and per-file
 * progress and priorities keyed by Int; the defaults describe an unstarted entry.
 */
package com.sydafen.torrentmanager

import java.io.File

data class TorrentDownload(
    val torrentId: String,
    val name: String,
    val savePath: String,
    val state: TorrentState = TorrentState.UNKNOWN,
    val progress: Float = 0f,
    val totalWanted: Long = 0,
    val totalWantedDone: Long = 0,
    val downloadSpeed: Long = 0,
    val uploadSpeed: Long = 0,
    val peers: Int = 0,
    val fileProgress: Map<Int, Long> = emptyMap(),
    val etaSeconds: Long = 0,
    val filePriorities: Map<Int, FilePriority> = emptyMap(),
    val resumeDataPath: File? = null,
    val sequential: Boolean = false  // sequential download
) {
    /**
     * False when totalWanted is 0, so a default snapshot never counts as finished; the ERROR state
     * overrides full completion.
     */
    val isFinished: Boolean get() = totalWanted > 0 && totalWantedDone >= totalWanted && state != TorrentState.ERROR
}
