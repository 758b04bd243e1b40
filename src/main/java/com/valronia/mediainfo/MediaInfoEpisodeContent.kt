/*
 * Renders one episode row from a list index, casting the item to EpisodeUi and wiring play and
 * download to events tagged with the selected season and episode number.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MediaInfoEpisodeContent(
    private val items: List<Any?>,
    private val state: MediaInfoUiState,
    private val onEvent: (MediaInfoEvent) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A non-EpisodeUi item throws ClassCastException.
        val e = items[index] as EpisodeUi
        EpisodeRow(
            e = e,
            seasonNumber = state.selectedSeason,
            busyKey = state.busyKey,
            onPlay = { onEvent(MediaInfoEvent.EpisodePlay(state.selectedSeason, e.number)) },
            onDownload = { onEvent(MediaInfoEvent.EpisodeDownload(state.selectedSeason, e.number)) },
        )
    }
}
