package com.valronia.mediainfo

import com.valronia.AppSources
import com.valronia.TorrentSource
import com.valronia.toTorrentSource

/**
 * Map one episode's source options to TorrentSource rows.
 */
suspend fun loadEpisodeSources(
    state: MediaInfoUiState,
    event: MediaInfoEvent.EpisodeDownload,
): List<TorrentSource> = AppSources.finder.forEpisode(
    state.mediaId,
    state.title,
    event.season,
    event.episode,
).map { it.toTorrentSource() }
