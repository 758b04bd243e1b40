package com.valronia

import android.content.Context
import android.util.Log
import com.sydafen.torrentmanager.TorrentEngine
import com.valronia.home.HomeViewModel
import java.util.Locale
import java.util.concurrent.CancellationException

/** Fetches metadata for a magnet, enumerates its video files, and parks it in SELECTING. */
internal suspend fun startDownloadJob(
    app: Context,
    magnet: String,
    existing: ActiveDownload?,
    autoSelect: Boolean,
) {
    try {
        if (!DownloadManager.ensureStarted(app)) {
            DownloadManager.fail(magnet, "Engine failed to start")
            return
        }

        val engine = TorrentEngine.getInstance(app)

        // Fetch metadata
        val metadata = engine.fetchMagnetMetadata(magnet)

        val videoFiles = metadata.files
            .filter { file ->
                val ext = file.path.substringAfterLast('.', "").lowercase(Locale.ROOT)
                // The extension is lowercased with Locale.ROOT, so "Film.MKV" matches "mkv"
                // whatever the device locale.
                ext in HomeViewModel.VIDEO_EXTENSIONS
            }
            .map { tf ->
                TorrentFile(
                    tf.index,
                    tf.path.substringAfterLast('/').substringAfterLast('\\'),
                    tf.size,
                    tf.path,
                )
            }

        if (videoFiles.isEmpty()) {
            // No video to download — drop it from the engine, ignoring any failure there.
            runCatching { engine.remove(metadata.infoHash, false) }
            DownloadManager.fail(magnet, "No video files found in this torrent")
            return
        }

        // When re-downloading a finished torrent, files already complete in its folder
        // are carried over as downloaded.
        var keptIndices: Set<Int>? = null
        if (existing != null && existing.status == ActiveDownload.Status.DONE) {
            keptIndices = DownloadManager.findCompletedTorrentFiles(app, existing.folder, videoFiles)
        }
        // Deleted indices are subtracted after kept ones are added, so a file the user deleted is
        // never revived.
        DownloadManager.update(magnet) {
            it.copy(
                torrentId = metadata.infoHash,
                files = videoFiles,
                totalSize = videoFiles.sumOf { f -> f.size },
                downloadedFileIndices = it.downloadedFileIndices + (keptIndices ?: emptySet<Int>()) - it.deletedFileIndices,
                status = ActiveDownload.Status.SELECTING,
            )
        }
        DownloadManager.save()
        DownloadManager.notifyListeners()
        // Auto-select only fires for downloads with exactly one video file —
        // anything else still lands on the file picker.
        if (autoSelect && videoFiles.size == 1) {
            // Passes the file's torrent index, not its position in videoFiles.
            DownloadManager.confirmFileSelection(app, magnet, intArrayOf(videoFiles[0].index))
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being recorded as a fetch failure below.
        throw e
    } catch (e: Exception) {
        Log.e("DownloadManager", "fetch failed", e)
        DownloadManager.fail(magnet, e.message ?: "Failed to fetch torrent metadata")
    } finally {
        // Runs on every exit, including early returns, so the magnet's fetch-job entry is always
        // cleared.
        DownloadManager.fetchJobs.remove(magnet)
    }
}
