package com.valronia.downloads

import com.valronia.Repository
import com.valronia.TVEpisode

// Loads the episodes of this view's season.
internal suspend fun DownloadViewModel.loadSeasonEpisodes(): List<TVEpisode> =
  Repository.getSeasonEpisodes(mediaId, seasonArg)
