package com.valronia.mediainfo

import com.valronia.Config
import com.valronia.Repository
import kotlinx.coroutines.flow.update

/** Fetch episodes for the selected season and update state. */
suspend fun MediaInfoViewModel.updateEpisodes(id: Int, season: Int) {
    val episodes = Repository.getSeasonEpisodes(id, season)
    // update may rerun this lambda under contention, so it only compares and copies; the fetch
    // stays outside it.
    _state.update { s ->
        // Ignore results for a season that is no longer selected
        if (s.selectedSeason == season) {
            s.copy(
                isLoading = false,
                episodes = episodes.map { ep ->
                    EpisodeUi(
                        number = ep.episode,
                        title = ep.title.orEmpty(),
                        runtimeMinutes = ep.runtime?.takeIf { it > 0 },
                        stillUrl = Config.tmdbImage(ep.stillPath, "w300").ifBlank { null },
                    )
                },
                episodesLoading    = false,
                episodeCount       = episodes.size,
            )
        } else s
    }
}
