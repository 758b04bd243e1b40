package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun retryDownload(app: Context, dl: ActiveDownload, magnet: String) {
  val engine = TorrentEngine.getInstance(app)
  // Without a torrent id there is nothing to remove, but the download is still restarted
  dl.torrentId?.let { id ->
    runCatching { engine.remove(id, deleteFiles = false) }
  }
  // Reset the entry's torrent id and progress so the restart begins clean.
  DownloadManager.update(magnet) {
    it.copy(
      status = ActiveDownload.Status.ERROR,
      torrentId = null,
      files = emptyMap(),
      progress = 0.0,
      downloadedBytes = 0L,
      downloadSpeed = 0L,
      eta = null,
      error = null
    )
  }
  // Persist the reset before restarting.
  DownloadManager.save()
  DownloadManager.startDownload(app, magnet, dl.title, dl.season, dl.episode)
}
