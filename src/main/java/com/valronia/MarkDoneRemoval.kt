package com.valronia

// Removes the torrent from the engine while keeping its data; failures are ignored.
suspend fun markDoneRemoval(torrentId: String) {
    try {
        // With no engine there is nothing to remove, so this returns quietly.
        val engine = DownloadManager.engine() ?: return
        engine.remove(torrentId, withFiles = false)
    } catch (_: Throwable) {
    }
}
