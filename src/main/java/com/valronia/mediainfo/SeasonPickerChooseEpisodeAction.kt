/*
 * Records the episode's number in the chosenEpisode state when invoked, replacing any earlier
 * choice.
 */
package com.valronia.mediainfo

import androidx.compose.runtime.MutableState

class SeasonPickerChooseEpisodeAction(
    private val episode: EpisodeUi,
    private val chosenEpisode: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        chosenEpisode.value = episode.number
    }
}
