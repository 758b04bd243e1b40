/*
 * Resumes one file of a torrent by its index, catching and discarding any engine exception.
 */
package com.valronia

import android.content.Context
import com.sydafen.torrentmanager.TorrentEngine

suspend fun resumeEpisode(app: Context, id: String, fileIndex: Int) {
  runCatching { TorrentEngine.getInstance(app).resumeFile(id, fileIndex) }
}
