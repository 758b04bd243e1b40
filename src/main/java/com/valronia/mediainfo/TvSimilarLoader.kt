package com.valronia.mediainfo

import com.valronia.Repository

/** Fetches similar TV shows. */
internal suspend fun loadTvSimilar(id: Int) = Repository.getSimilarTV(id)
