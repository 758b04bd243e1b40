/*
 * Holds an immutable snapshot of one torrent download. It records the source magnet and title,
 * optional season and episode numbers, transfer figures, the file list, and index sets marking
 * each file's state. As a data class it is changed by copying, and status starts at FETCHING.
 */
package com.valronia

data class ActiveDownload(
    val magnet: String,
    val title: String,
    val season: Int? = null,
    val episode: Int? = null,
    val torrentId: String? = null,
    val percent: Double = 0.0,
    val speed: Long = 0,
    val peers: Int = 0,
    val downloaded: Long = 0,
    val totalSize: Long = 0,
    val etaSeconds: Long = 0,
    val files: List<TorrentFile>? = null,
    val selectedFileIndices: Set<Int> = emptySet(),
    val pausedFileIndices: Set<Int> = emptySet(),
    val deletedFileIndices: Set<Int> = emptySet(),
    val downloadedFileIndices: Set<Int> = emptySet(),
    val fileProgress: Map<Int, Long> = emptyMap(),
    val status: Status = Status.FETCHING,
    val folder: String? = null,
    val errorMessage: String? = null,
) {
    enum class Status {
        FETCHING,
        SELECTING,
        DOWNLOADING,
        PAUSED,
        DONE,
        ERROR,
    }
}
