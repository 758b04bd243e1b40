/*
 * Passes the active downloads unchanged to buildDownloadContent; the result may be null.
 */
package com.valronia.downloads

import com.valronia.ActiveDownload

internal fun DownloadViewModel.buildDownloadContentOf(downloads: List<ActiveDownload>): DownloadViewModel.DownloadContent? =
  buildDownloadContent(downloads)
