/*
 * Resumes a torrent by id once the engine has started; if it fails to start, the magnet's entry is
 * failed instead.
 */
package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun resumeDownload(app: Context, magnet: String, id: String) {
  if (!DownloadManager.ensureStarted(app)) {
    DownloadManager.fail(magnet, "Engine failed to start")
    return
  }
  runCatching { TorrentEngine.getInstance(app).resume(id) }
}
