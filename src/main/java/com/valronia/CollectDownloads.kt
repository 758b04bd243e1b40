package com.valronia

import com.sydafen.torrentmanager.TorrentEngine

/** Forwards every download snapshot the engine emits to [DownloadManager]. */
suspend fun collectDownloads(engine: TorrentEngine) {
    // Runs until the flow completes or is cancelled, handling snapshots in order.
    engine.downloads.collect { DownloadManager.onEngineDownloads(it) }
}
