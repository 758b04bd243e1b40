package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine
import com.valronia.home.HomeViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reconciles restored downloads with the live engine.
 */
internal suspend fun reconcileDownloads(
    app: Context,
    toReconcile: List<ActiveDownload>,
    engine: TorrentEngine,
) {
    // If the engine cannot start, every entry is failed, including those without a torrent id.
    val started = DownloadManager.ensureStarted(app)
    if (!started) {
        for (d in toReconcile) DownloadManager.fail(d.magnet, "Engine failed to start")
        return
    }
    for (d in toReconcile) {
        // Entries without a torrent id are left untouched rather than failed.
        val id = d.torrentId ?: continue
        // A torrent the engine does not report within five seconds counts as lost.
        val found = withTimeoutOrNull(5_000) { engine.fetchMetadata(id) }
        if (found != null) {
            // If this fetch throws, the stored file list stays and the loop goes on to the next
            // download; a cancellation ends the loop.
            val files = try {
                engine.fetchMetadata(id)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                continue
            }
            val videos = files.filter {
                it.path.substringAfterLast('.', "").lowercase() in HomeViewModel.VIDEO_EXTENSIONS
            }.map {
                // The display name drops both '/' and '\' prefixes, e.g. "S01\E02.mkv" becomes
                // "E02.mkv".
                TorrentFile(it.index, it.path.substringAfterLast('/').substringAfterLast('\\'), it.size, it.path)
            }
            // An empty persisted selection means every video file counts as selected.
            val selected = videos.filter { d.selectedFileIndices.isEmpty() || it.index in d.selectedFileIndices }
            if (DownloadManager.isEpisodePack(selected)) {
                DownloadManager.update(d.magnet) {
                    it.copy(files = videos, selectedFileIndices = selected.map { f -> f.index }.toSet())
                }
                val ordered = DownloadManager.orderEpisodes(selected)
                engine.setSequentialFileOrder(id, ordered.map { it.index })
                // Re-apply persisted deletions and pauses.
                for (idx in d.deletedFileIndices) engine.deleteFile(id, idx)
                for (idx in d.pausedFileIndices) engine.pauseFile(id, idx)
                DownloadManager.save()
                DownloadManager.notifyListeners()
            } else {
                // Not an episode pack, so the stored selection stays as it was.
                DownloadManager.update(d.magnet) { it.copy(files = videos) }
            }
        } else {
            DownloadManager.fail(d.magnet, "Download was lost, please retry")
        }
    }
}
