package com.valronia.downloads

import com.valronia.DownloadManager
import com.valronia.R
import kotlinx.coroutines.flow.update

// Reports the migration result as a toast; on success also dismisses the
// migration and clears its flag in the UI state.
internal fun DownloadViewModel.finishMigration(result: Result<Int>, copy: Boolean) {
  if (result.isSuccess) {
    val moved = result.getOrThrow()
    // Dismissal and hiding happen only on success, so a failure leaves the migration prompt
    // showing.
    DownloadManager.dismissDownloadMigration(app)
    emit(DlEffect.Toast(
      if (copy) R.string.dl_migration_done_copy else R.string.dl_migration_done_delete,
      listOf(moved)))
    _state.update { it.copy(showMigration = false) }
  }
  result.exceptionOrNull()?.let { e ->
    emit(DlEffect.Toast(R.string.dl_migration_failed, listOf(e.localizedMessage ?: "storage error")))
  }
}
