package com.valronia.downloads

/**
 * Expression body, so the return type follows whatever renderPickerContent returns.
 */
internal fun DownloadViewModel.showPickerRenderOne() =
    renderPickerContent()
