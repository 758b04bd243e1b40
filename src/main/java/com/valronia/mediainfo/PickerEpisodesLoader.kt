/*
 * Fetches one season's episodes and writes them into the picker list in the view model state, with
 * numbered placeholders when the fetch returns none.
 */
package com.valronia.mediainfo

import com.valronia.Repository
import kotlinx.coroutines.flow.update

/** Fetches episodes for a season and stores them in [pickerEpisodes]. */
internal suspend fun loadPickerEpisodes(
    state: MediaInfoUiState, season: Int, viewModel: MediaInfoViewModel,
) {
    val episodes = Repository.getSeasonEpisodes(state.mediaId, season)
    // Placeholder count; a season absent from state.seasons falls back to 24.
    val episodeCount = state.seasons.firstOrNull { it.number == season }?.episodeCount ?: 24
    viewModel._state.update { old ->
        if (old.pickerSeason != season) {
            old
        } else {
            val items = if (episodes.isNotEmpty()) {
                episodes.map { ep ->
                    EpisodeUi(number = ep.episode, title = ep.title ?: "", null, null)
                }
            } else {
                // No episode data available: fall back to numbered placeholders
                (1..episodeCount).map { n ->
                    EpisodeUi(number = n, title = "", null, null)
                }
            }
            old.copy(pickerEpisodes = items)
        }
    }
}
