/*
 * Removes a torrent by id with withFiles set to false, discarding any exception.
 */
package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun removeDownload(app: Context, id: String) {
  runCatching { TorrentEngine.getInstance(app).remove(id, withFiles = false) }
}
