package com.valronia.mediainfo

import com.valronia.Repository

/** Fetches TV show videos. */
internal suspend fun loadTvVideos(id: Int) = Repository.getTVVideos(id)
