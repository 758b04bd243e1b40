package com.valronia.downloadmanager

import retrofit2.http.GET
import retrofit2.http.Url

/** EZTV exposes a JSON torrent index queryable by IMDB id. */
interface EztvApi {
    @GET
    suspend fun get(@Url url: String): EztvResponse
}
