package com.valronia.downloads

/**
 * Expression body, so the return type follows whatever renderProgress returns.
 */
internal fun DownloadViewModel.showProgressRenderOne() =
    renderProgress()
