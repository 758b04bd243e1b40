package com.valronia.mediainfo

import com.valronia.home.MediaItemUi

/**
 * Starts in the loading state with placeholder values. The picker keeps its own season, episode
 * list and loading flag, so browsing seasons there leaves selectedSeason and its episodes
 * unchanged; both seasons default to 1.
 */
data class MediaInfoUiState(
    val isLoading: Boolean = true,
    val mediaId: Int = 0,
    val mediaType: String = "movie",
    val title: String = "",
    val backdropUrl: String? = null,
    val posterUrl: String? = null,
    val year: String = "—",
    val runtime: String? = null,
    val seasonsCount: Int? = null,
    val rating: String = "",
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val trailerUrl: String? = null,
    val seasons: List<SeasonUi> = emptyList(),

    val selectedSeason: Int = 1,
    /** Episodes of the selected season. */
    val episodes: List<EpisodeUi> = emptyList(),
    val episodesLoading: Boolean = false,
    val episodeCount: Int = 0,
    val cast: List<CastUi> = emptyList(),
    val similar: List<MediaItemUi> = emptyList(),
    val sheet: InfoSheet = InfoSheet.NONE,
    /** Key of the item currently busy, if any. */
    val busyKey: String? = null,

    /** Season shown in the episode picker, and its episode list. */
    val pickerSeason: Int = 1,
    val pickerEpisodes: List<EpisodeUi> = emptyList(),
    val pickerEpisodesLoading: Boolean = false,
)
