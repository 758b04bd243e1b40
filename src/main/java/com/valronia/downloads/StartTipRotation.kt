/*
 * Rotates the loading tip in the view model's picker state every ten seconds until the coroutine
 * scope is cancelled.
 */
package com.valronia.downloads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.startTipRotation(viewModel: DownloadViewModel, tips: List<String>) {
    var index = 0
    while (isActive) {
        delay(10_000L)
        // With three tips the index runs 1, 2, 0, 1.
        index = (index + 1) % tips.size
        viewModel._state.update { it.copy(picker = it.picker.copy(loadingTip = LoadingUi(index, tips))) }
    }
}
