package com.valronia.mediainfo

import com.valronia.Repository

/** Fetches TV show detail. */
internal suspend fun loadTvDetail(id: Int) = Repository.getTVDetail(id)
