package com.valronia.mediainfo

import com.valronia.AppSources
import com.valronia.TorrentSource
import com.valronia.toTorrentSource
import kotlin.jvm.internal.Ref

/**
 * Season packs first, falling back to a flattened episode list when there are
 * no packs. Sets [batch] when the fallback is used.
 */
suspend fun loadSeasonSources(
    state: MediaInfoUiState,
    season: Int,
    batch: Ref.BooleanRef,
): List<TorrentSource> {
    val sources = AppSources.finder.forSeason(
        state.mediaId,
        state.title,
        season,
    )
    if (sources.packs.isNotEmpty()) return sources.packs.map { it.toTorrentSource() }
    // Reached only when there are no packs, so the caller knows these are per-episode rows.
    batch.element = true
    // An empty episode map still returns an empty list, with batch set.
    return sources.episodes.values.flatten().map { it.toTorrentSource() }
}
