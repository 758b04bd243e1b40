package com.valronia.downloads

import androidx.lifecycle.viewModelScope
import com.valronia.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Copies or deletes the legacy downloads, then reports the result on the main thread.
internal fun DownloadViewModel.runMigration(copy: Boolean) {
  viewModelScope.launch {
    // Any exception from the copy or delete becomes a failed Result instead of escaping the
    // coroutine.
    runCatching {
      if (copy) DownloadManager.copyLegacyDownloads(app)
      else DownloadManager.deleteLegacyDownloads(app)
    }.also { withContext(Dispatchers.Main) { finishMigration(it, copy) } }
  }
}
