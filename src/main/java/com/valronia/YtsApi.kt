/*
 * Fetches a caller-built full URL via Retrofit GET, suspending until it parses into YtsResponse.
 */
package com.valronia

import retrofit2.http.GET
import retrofit2.http.Url

interface YtsApi {
    @GET
    suspend fun searchTorrents(@Url url: String): YtsResponse
}
