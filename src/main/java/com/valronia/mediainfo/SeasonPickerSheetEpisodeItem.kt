/*
 * Draws one episode pill in a lazy list and writes the tapped episode number straight into shared
 * mutable state, so Compose recomposes the readers of that state and the highlight moves.
 */
package com.valronia.mediainfo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.valronia.R
import com.valronia.ui.Pill

internal class SeasonPickerSheetEpisodeItem(
    private val items: List<EpisodeUi>,
    private val chosenEpisodeDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        val label = stringResource(R.string.media_episode_n, ep.number)
        // Selection compares episode numbers, so episodes with duplicate numbers highlight
        // together.
        val selected = ep.number == chosenEpisodeDelegate.value
        Pill(text = label, selected = selected) {
            chosenEpisodeDelegate.value = ep.number
        }
    }
}
