package com.valronia.mediainfo

import com.valronia.Repository

/** Fetches TV cast credits. */
internal suspend fun loadTvCast(id: Int) = Repository.getTVCredits(id)
