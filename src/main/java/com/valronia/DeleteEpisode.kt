/*
 * Deletes one file of a download. The engine is first asked to drop that index, then the payload
 * is removed from disk, with a warning logged if that fails. When the caller asks for it, the
 * torrent is also removed from the engine. The download then either becomes a finished entry
 * holding only the still-downloaded indices or is dropped entirely. After that, state is saved and
 * listeners are notified.
 */
package com.valronia

import android.content.Context
import android.util.Log

import com.sydafen.torrentmanager.TorrentEngine

import kotlin.collections.emptyMap
import kotlin.collections.emptySet

internal suspend fun runDeleteEpisode(
    app: Context,
    dl: ActiveDownload,
    torrentFile: TorrentFile?,
    fileIndex: Int,
    removeTorrentAfterDelete: Boolean,
    magnet: String,
    remainingDownloaded: Set<Int>,
) {
    val engine = TorrentEngine.getInstance(app)
    dl.torrentId?.let { runCatching { engine.deleteFile(it, fileIndex) } }
    // A null torrentFile counts as deleted, so no warning is logged.
    val deleted = torrentFile?.let { DownloadManager.deleteTorrentFileFromDisk(app, dl, it) } ?: true
    if (!deleted) {
        Log.w("DownloadManager", "Could not remove payload for ${dl.title}, file index $fileIndex")
    }
    if (removeTorrentAfterDelete) {
        dl.torrentId?.let { runCatching { engine.remove(it, false) } }
        DownloadManager.speedAvg.remove(magnet)
        if (remainingDownloaded.isNotEmpty()) {
            DownloadManager.update(magnet) { it.markDone(remainingDownloaded) }
        } else {
            DownloadManager.downloads.remove(magnet)
        }
        DownloadManager.save()
        DownloadManager.notifyListeners()
    }
}

private fun ActiveDownload.markDone(done: Set<Int>): ActiveDownload =
    copy(
        torrentId = null,
        status = ActiveDownload.Status.DONE,
        percent = 100.0,
        speed = 0L,
        selectedFileIndices = done,
        pausedFileIndices = emptySet(),
        downloadedFileIndices = done,
        fileProgress = emptyMap(),
        errorMessage = null,
    )
