package com.valronia

import com.sydafen.torrentmanager.TorrentDownload
import com.sydafen.torrentmanager.TorrentEngine
import kotlinx.coroutines.flow.first

/**
 * Suspends until the engine's download list contains a torrent whose id matches [id],
 * ignoring case, and returns that list.
 */
internal suspend fun findDownloads(
        engine: TorrentEngine,
        id: String
): List<TorrentDownload> =
    engine.downloads.first { list -> list.any { it.torrentId.equals(id, ignoreCase = true) } }
