package com.valronia.downloads

/**
 * Block body returns Unit and discards any result of renderProgress.
 */
internal fun DownloadViewModel.showProgressRenderTwo() {
    renderProgress()
}
