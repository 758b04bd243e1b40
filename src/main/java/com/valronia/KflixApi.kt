/*
 * Retrofit service of suspend endpoints for movie detail, trailers, credits, similar titles, anime
 * lists and title searches. Each endpoint returns a wrapper whose content field may be null.
 */
package com.valronia

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface KflixApi {
    @GET("movies/details/{id}")
    suspend fun getMovieDetail(@Path("id") id: Int): KflixDetailResponse

    @GET("movies/trailers/{id}")
    suspend fun getMovieVideos(@Path("id") id: Int): KflixVideoResponse

    @GET("movies/credits/{id}")
    suspend fun getMovieCredits(@Path("id") id: Int): KflixCreditResponse

    @GET("movies/similar/{id}")
    suspend fun getSimilarMovies(@Path("id") id: Int): KflixListResponse

    /**
     * Sends page and pages as query parameters, so by default it requests page 1 with pages=3
     * unless the caller overrides them.
     */
    @GET("movies/anime/popular")
    suspend fun getAnimeMovies(
        @Query("page") page: Int = 1,
        @Query("pages") pages: Int = 3
    ): KflixListResponse

    @GET("tv/anime/popular")
    suspend fun getAnimeSeries(
        @Query("page") page: Int = 1,
        @Query("pages") pages: Int = 3
    ): KflixListResponse

    /**
     * The query fills a path segment, so Retrofit URL-encodes it into the path and does not add a
     * query string.
     */
    @GET("search/movie/{query}")
    suspend fun searchMovies(@Path("query") query: String): KflixListResponse

    @GET("search/tv/{query}")
    suspend fun searchTV(@Path("query") query: String): KflixListResponse

}
