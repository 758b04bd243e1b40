package com.valronia

import android.content.Context
import kotlinx.coroutines.delay

/**
 * Drip-feeds the rest of a batch: each item is started only once fewer than
 * [maxConcurrent] of the batch's magnets are active.
 */
internal suspend fun startBatch(
    rest: List<BatchItem>,
    magnets: Set<String>,
    maxConcurrent: Int,
    app: Context,
) {
    for (item in rest) {
        // Re-polls every 1.5 s. Only this batch's magnets are counted, so unrelated downloads
        // don't hold the batch back.
        while (DownloadManager.activeCount(magnets) >= maxConcurrent) {
            delay(1500)
        }
        DownloadManager.startDownload(
            app, item.magnet, item.title, item.season, item.episode, true,
        )
    }
}
