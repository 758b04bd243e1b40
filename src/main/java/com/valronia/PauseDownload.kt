/*
 * Pauses a whole torrent by id; any engine exception is discarded.
 */
package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun pauseDownload(app: Context, id: String) {
  runCatching { TorrentEngine.getInstance(app).pause(id) }
}
