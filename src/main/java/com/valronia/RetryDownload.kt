package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun retryDownload(app: Context, dl: ActiveDownload, magnet: String) {
  val engine = TorrentEngine.getInstance(app)
  // Without a torrent id there is nothing to remove, but the download is still restarted
  dl.torrentId?.let { id ->
    runCatching { engine.remove(id, withFiles = false) }
  }
  // Reset the entry's torrent id and progress so the restart begins clean.
  DownloadManager.update(magnet) {
    it.copy(
      status = ActiveDownload.Status.ERROR,
      torrentId = null,
      files = null,
      percent = 0.0,
      downloaded = 0L,
      speed = 0L,
      etaSeconds = 0L,
      errorMessage = null
    )
  }
  // Persist the reset before restarting.
  DownloadManager.save()
  DownloadManager.startDownload(app, magnet, dl.title, dl.season, dl.episode)
}
