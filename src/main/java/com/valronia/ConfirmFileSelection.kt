/*
 * Starts a torrent download limited to the files the user picked, after making sure the engine is
 * running. When the picked files form an episode pack, they are reordered and the engine gets that
 * sequential file order before the magnet is added. Otherwise every selected index gets normal
 * priority. Any failure other than cancellation is logged and recorded against the magnet.
 */
package com.valronia

import android.content.Context
import android.util.Log

import com.sydafen.torrentmanager.FilePriority
import com.sydafen.torrentmanager.TorrentEngine

import java.util.concurrent.CancellationException

internal suspend fun runConfirmFileSelection(
    app: Context,
    magnet: String,
    dl: ActiveDownload,
    selectedIndices: IntArray,
    selected: Set<Int>,
) {
    try {
        if (!DownloadManager.ensureStarted(app)) {
            DownloadManager.fail(magnet, "Engine failed to start")
            return
        }
        val engine = TorrentEngine.getInstance(app)
        val files = dl.files.orEmpty()
        val chosen = files.filter { it.index in selected }
        val episodePack = DownloadManager.isEpisodePack(chosen)
        val ordered = if (episodePack) DownloadManager.orderEpisodes(chosen) else chosen
        // Episode packs start with only the first episode enabled; the rest follow in order.
        val allPriorities = if (episodePack) {
            mapOf(ordered.first().index to FilePriority.NORMAL)
        } else {
            selectedIndices.associateWith { FilePriority.NORMAL }
        }
        if (episodePack) {
            // The torrentId is force-unwrapped, so an episode pack requires dl to already carry an
            // engine id.
            engine.setSequentialFileOrder(dl.torrentId!!, ordered.map { it.index })
        }
        engine.addMagnet(magnet, DownloadManager.downloadRoot(app).absolutePath, allPriorities)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that stopping the coroutine is not recorded as a failed
        // download.
        throw e
    } catch (e: Exception) {
        Log.e("DownloadManager", "addMagnet failed", e)
        DownloadManager.fail(magnet, e.message ?: "Failed to start download")
    }
}
