/*
 * One file inside a torrent, by index; new entries default to selected at normal priority.
 */
package com.sydafen.torrentmanager

data class TorrentFileInfo(
    val index: Int,
    val path: String,
    val size: Long,
    val selected: Boolean = true,
    val priority: FilePriority = FilePriority.NORMAL
)
