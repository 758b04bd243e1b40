/*
 * Retrofit turns each suspend function into a GET relative to the base URL it was built with,
 * filling path segments and query parameters from the arguments. List answers are wrapped in
 * TmdbPage, whose results field holds the list, and season returns TmdbSeason holding the
 * episodes. tvCredits reuses the KflixCreditContent shape.
 */
package com.valronia

import com.google.gson.annotations.SerializedName
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** TMDB-shaped catalogue endpoints, relative to [Config.TMDB_BASE]. */
interface TmdbApi {
    @GET("trending/movie/week")
    suspend fun trendingMovies(): TmdbPage<Movie>

    @GET("movie/popular")
    suspend fun popularMovies(): TmdbPage<Movie>

    @GET("tv/airing_today")
    suspend fun airingTodayTV(): TmdbPage<TVShow>

    @GET("tv/popular")
    suspend fun popularTV(): TmdbPage<TVShow>

    @GET("discover/movie")
    suspend fun discoverMovies(@Query("with_original_language") language: String): TmdbPage<Movie>

    /**
     * A null genres argument leaves with_genres out of the request, so discoverTV("ko") filters by
     * language alone.
     */
    @GET("discover/tv")
    suspend fun discoverTV(
        @Query("with_original_language") language: String,
        @Query("with_genres") genres: String? = null
    ): TmdbPage<TVShow>

    @GET("tv/{id}")
    suspend fun tvDetail(@Path("id") id: Int): TVDetail

    @GET("tv/{id}/season/{season}")
    suspend fun season(@Path("id") id: Int, @Path("season") season: Int): TmdbSeason

    @GET("tv/{id}/credits")
    suspend fun tvCredits(@Path("id") id: Int): KflixCreditContent

    @GET("tv/{id}/similar")
    suspend fun similarTV(@Path("id") id: Int): TmdbPage<TVShow>

    @GET("tv/{id}/videos")
    suspend fun tvVideos(@Path("id") id: Int): TmdbPage<MovieVideo>

    @GET("movie/{id}/external_ids")
    suspend fun movieExternalIds(@Path("id") id: Int): ExternalIds

    @GET("tv/{id}/external_ids")
    suspend fun tvExternalIds(@Path("id") id: Int): ExternalIds
}

/**
 * results stays null when the JSON lacks it, which is why callers add orEmpty.
 */
data class TmdbPage<T>(@SerializedName("results") val results: List<T>?)

data class TmdbSeason(@SerializedName("episodes") val episodes: List<TVEpisode>?)
