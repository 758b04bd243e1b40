package com.valronia.downloads

/**
 * Rebuilds the download picker from the current state.
 */
internal fun DownloadViewModel.refreshPicker() =
    renderPickerContent()
