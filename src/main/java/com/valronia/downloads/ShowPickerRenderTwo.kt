package com.valronia.downloads

/**
 * Block body returns Unit and discards any result of renderPickerContent.
 */
internal fun DownloadViewModel.showPickerRenderTwo() {
    renderPickerContent()
}
