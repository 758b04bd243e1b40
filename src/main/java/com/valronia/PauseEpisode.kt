/*
 * Pauses one file of a torrent by its index; engine exceptions are caught and ignored.
 */
package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun pauseEpisode(app: Context, id: String, fileIndex: Int) {
  runCatching { TorrentEngine.getInstance(app).pauseFile(id, fileIndex) }
}
