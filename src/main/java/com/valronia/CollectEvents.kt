package com.valronia

import com.sydafen.torrentmanager.TorrentEngine

/** Forwards every engine event to [DownloadManager]. */
suspend fun collectEvents(engine: TorrentEngine) {
    // A slow handler holds back the next event until it returns.
    engine.events.collect { DownloadManager.onEngineEvent(it) }
}
