package com.valronia.downloads

/**
 * Rebuilds the progress lists from the current downloads.
 */
internal fun DownloadViewModel.refreshProgress() =
    renderProgress()
