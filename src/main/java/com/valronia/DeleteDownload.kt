/*
 * Removes a torrent from the engine, passing true, and ignores any exception it throws.
 */
package com.valronia

import android.content.Context

import com.sydafen.torrentmanager.TorrentEngine

internal suspend fun runDeleteDownload(app: Context, id: String) {
    runCatching {
        TorrentEngine.getInstance(app).remove(id, true)
    }
}
